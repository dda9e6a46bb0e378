/*
 * Reads and writes one OIDC configuration per site UUID. createOrUpdate and delete are refused in
 * read-only mode.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stores the OIDC configuration of each site, keyed by site id.
 */
public interface ISiteOIDCConfigurationDao
{
   void createOrUpdate(SiteOIDCConfiguration configuration);

   void delete(UUID id);

   List<SiteOIDCConfiguration> getAll();

   SiteOIDCConfiguration getById(UUID id);

   /**
    * Ids with no stored configuration are left out of the list.
    */
   List<SiteOIDCConfiguration> getByIds(Collection<UUID> ids);
}
