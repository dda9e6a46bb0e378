/*
 * Stores site OIDC configurations in a HashMap keyed by configuration id, with every method
 * synchronized on the instance so calls from several threads see one consistent map. Reads hand
 * back the stored objects themselves, and list results are copies.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InMemorySiteOIDCConfigurationDao implements ISiteOIDCConfigurationDao {
    private final Map<UUID, SiteOIDCConfiguration> m_configurations;

    public InMemorySiteOIDCConfigurationDao() {
        this.m_configurations = new HashMap<>();
    }

    @Override
    public synchronized void createOrUpdate(SiteOIDCConfiguration object) {
        m_configurations.put(object.getId(), object);
    }

    @Override
    public synchronized void delete(UUID id) {
        m_configurations.remove(id);
    }

    @Override
    public synchronized List<SiteOIDCConfiguration> getAll() {
        // A snapshot wrapped as unmodifiable, so a caller's add or remove throws
        // UnsupportedOperationException, unlike the list from the SAML configuration DAO.
        return Collections.unmodifiableList(new ArrayList<>(m_configurations.values()));
    }

    @Override
    public synchronized SiteOIDCConfiguration getById(UUID id) {
        return m_configurations.get(id);
    }

    @Override
    public synchronized List<SiteOIDCConfiguration> getByIds(Collection<UUID> ids) {
        // Walks ids in their order and skips ids with no configuration, so the result may be
        // shorter than the input; duplicate ids give duplicate entries.
        List<SiteOIDCConfiguration> objects = new ArrayList<>();
        for (UUID id : ids) {
            SiteOIDCConfiguration object = m_configurations.get(id);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }
}
