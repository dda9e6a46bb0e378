/*
 * Holds login tokens in a HashMap keyed by token id, with expiry cleanup driven by an instant the
 * caller passes in rather than the system clock. Saving overwrites by id, lookups of unknown ids
 * return null or are skipped, and list results are fresh copies that callers may change freely.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A very rudimentary in-memory implementation of a login token DAO.  Does not handle concurrent access in any way.  Not
 * for production use.
 */
public class InMemoryLoginTokenDao implements ILoginTokenDao {

    private Map<UUID, LoginToken> m_loginTokenMap;

    public InMemoryLoginTokenDao() {
        m_loginTokenMap = new HashMap<>();
    }

    @Override
    public void createOrUpdate(LoginToken loginToken) {
        // Doesn't matter if it exists or not; both cases are the same.
        m_loginTokenMap.put(loginToken.getId(), loginToken);
    }

    @Override
    public LoginToken getById(UUID loginTokenId) {
        return m_loginTokenMap.get(loginTokenId);
    }

    @Override
    public void delete(UUID loginTokenId) {
        m_loginTokenMap.remove(loginTokenId);
    }

    @Override
    public void cleanupExpired(Instant now) {
        // Removes through the iterator rather than the map, since removing from a HashMap during
        // iteration otherwise throws ConcurrentModificationException.
        Iterator<Map.Entry<UUID, LoginToken>> entryIterator = m_loginTokenMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<UUID, LoginToken> entry = entryIterator.next();
            // Strictly before: a token whose expiration equals now is kept, so with expiration T
            // and now T the token survives this pass and goes on the next one.
            if (entry.getValue().getExpiration().isBefore(now)) {
                entryIterator.remove();
            }
        }
    }

    @Override
    public List<LoginToken> getAll() {
        return new ArrayList<>(m_loginTokenMap.values());
    }

    @Override
    public List<LoginToken> getByIds(Collection<UUID> loginTokenIds) {
        // Presized to the request count; ids with no token are dropped, so the result can be
        // shorter than the input, e.g. three ids with one unknown give two tokens.
        List<LoginToken> result = new ArrayList<>(loginTokenIds.size());
        for (UUID loginTokenId : loginTokenIds) {
            LoginToken loginToken = m_loginTokenMap.get(loginTokenId);
            if (loginToken != null) {
                result.add(loginToken);
            }
        }
        return result;
    }
}
