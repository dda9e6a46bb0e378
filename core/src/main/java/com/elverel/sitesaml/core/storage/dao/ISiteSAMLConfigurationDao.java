/*
 * Reads and writes one SAML configuration per site UUID. createOrUpdate and delete are refused in
 * read-only mode.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stores the SAML configuration of each site, keyed by site id.
 */
public interface ISiteSAMLConfigurationDao
{
   void createOrUpdate(SiteSAMLConfiguration configuration);

   void delete(UUID id);

   List<SiteSAMLConfiguration> getAll();

   SiteSAMLConfiguration getById(UUID id);

   /**
    * Ids with no stored configuration are left out of the list.
    */
   List<SiteSAMLConfiguration> getByIds(Collection<UUID> ids);
}
