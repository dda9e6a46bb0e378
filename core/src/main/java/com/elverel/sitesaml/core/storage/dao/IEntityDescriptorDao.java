/*
 * Reads and writes stored entity descriptors by their string id. createOrUpdate and delete are the
 * calls the read-only aspect refuses.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;

import java.util.Collection;
import java.util.List;

/**
 * Stores entity descriptors, keyed by their entityID.
 */
public interface IEntityDescriptorDao
{
   void createOrUpdate(IdentifiableEntityDescriptor entityDescriptor);

   void delete(String id);

   List<IdentifiableEntityDescriptor> getAll();

   IdentifiableEntityDescriptor getById(String id);

   /**
    * Ids with no stored descriptor are left out rather than returned as null.
    */
   List<IdentifiableEntityDescriptor> getByIds(Collection<String> ids);
}
