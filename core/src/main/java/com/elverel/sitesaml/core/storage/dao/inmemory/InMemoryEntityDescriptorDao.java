/*
 * Keeps entity descriptors in a plain HashMap keyed by each descriptor's own id, so saving with an
 * existing id replaces that entry and reads hand back the stored objects themselves.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InMemoryEntityDescriptorDao implements IEntityDescriptorDao{

    private final Map<String, IdentifiableEntityDescriptor> m_data;

    public InMemoryEntityDescriptorDao() {
        m_data = new HashMap<>();
    }
    @Override
    public void createOrUpdate(IdentifiableEntityDescriptor object) {
        m_data.put(object.getId(), object);
    }

    @Override
    public void delete(String id) {
        m_data.remove(id);
    }

    @Override
    public List<IdentifiableEntityDescriptor> getAll() {
        // Copies the values into a new list so callers can change it without touching the map; the
        // order follows HashMap iteration and is unspecified.
        return new ArrayList<>(m_data.values());
    }

    @Override
    public IdentifiableEntityDescriptor getById(String id) {
        return m_data.get(id);
    }

    @Override
    public List<IdentifiableEntityDescriptor> getByIds(Collection<String> collection) {
        // Keeps the input order and length: an id with no entry yields a null element instead of
        // being skipped, so two ids with one unknown give a two-element list holding one null.
        return collection.stream().map(m_data::get).collect(Collectors.toList());
    }
}
