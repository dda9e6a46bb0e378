/*
 * Persists login tokens by UUID. createOrUpdate, delete and cleanupExpired match the read-only
 * aspect's patterns and are refused in that mode.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.LoginToken;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stores login tokens, keyed by token id.
 */
public interface ILoginTokenDao
{
   void createOrUpdate(LoginToken loginToken);

   LoginToken getById(UUID id);

   void delete(UUID id);

   /**
    * Removes the tokens that expired before now.
    */
   void cleanupExpired(Instant now);

   List<LoginToken> getAll();

   /**
    * Unknown ids are skipped, so the result can be shorter than ids.
    */
   List<LoginToken> getByIds(Collection<UUID> ids);
}
