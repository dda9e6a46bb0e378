/*
 * Keeps site SAML configurations in an unsynchronized HashMap keyed by configuration id; saving
 * replaces any entry with the same id, and deleting an absent id does nothing.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InMemorySiteSAMLConfigurationDao implements ISiteSAMLConfigurationDao {
    private final Map<UUID, SiteSAMLConfiguration> m_configurations;

    public InMemorySiteSAMLConfigurationDao() {
        m_configurations = new HashMap<>();
    }

    @Override
    public void createOrUpdate(SiteSAMLConfiguration configuration) {
        m_configurations.put(configuration.getId(), configuration);
    }

    /**
     * The argument is used as the map key, which is the same id that createOrUpdate stores each
     * configuration under.
     */
    @Override
    public void delete(UUID siteId) {
        m_configurations.remove(siteId);
    }

    @Override
    public List<SiteSAMLConfiguration> getAll() {
        // A fresh mutable copy of the values, in unspecified HashMap order.
        return new ArrayList<>(m_configurations.values());
    }

    @Override
    public SiteSAMLConfiguration getById(UUID configurationId) {
        return m_configurations.get(configurationId);
    }

    @Override
    public List<SiteSAMLConfiguration> getByIds(Collection<UUID> ids) {
        // Walks ids in order and skips those with no configuration; duplicate ids produce
        // duplicate entries in the result.
        List<SiteSAMLConfiguration> objects = new ArrayList<>();
        for (UUID id : ids) {
            SiteSAMLConfiguration object = m_configurations.get(id);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }
}
