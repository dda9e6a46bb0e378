/*
 * Persists site users and finds them by id, site, user name or login method. createOrUpdate,
 * delete and deleteBySiteId are the calls refused in read-only mode.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stores the users configured for each site, keyed by user id.
 */
public interface ISiteSAMLUserDao
{
   /**
    * The storage contract test expects an IllegalArgumentException when a new id takes a name the
    * site already has, in any letter case.
    */
   void createOrUpdate(SiteSAMLUser user);

   void delete(UUID id);

   void deleteBySiteId(UUID siteId);

   boolean existBySiteId(UUID siteId);

   List<SiteSAMLUser> getAll();

   SiteSAMLUser getById(UUID id);

   List<SiteSAMLUser> getByIds(Collection<UUID> ids);

   List<SiteSAMLUser> getBySiteId(UUID siteId);

   /**
    * The contract test expects this lookup to ignore letter case and to span all sites.
    */
   List<SiteSAMLUser> getByUserName(String userName);

   SiteSAMLUser getByUserNameAndSiteId(String userName, UUID siteId);

   List<SiteSAMLUser> getUsersBySiteIdAndAuthenticationType(UUID siteId, UserConfiguration.AuthenticationType authenticationType);
}
