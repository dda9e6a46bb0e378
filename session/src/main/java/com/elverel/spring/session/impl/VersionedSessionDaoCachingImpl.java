/*
 * Wraps another session DAO with a bounded Guava cache of sessions keyed by ID, holding
 * Optional.absent() for IDs known to be missing. Writes and deletes go to the wrapped store first
 * and then update or invalidate the cache. Reads ask the wrapped store for the current version and
 * reuse the cached copy only when its version matches. The session factory is used to hand out new
 * session objects built from cache entries.
 */
package com.elverel.spring.session.impl;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class VersionedSessionDaoCachingImpl implements VersionedSessionDao {

    private final Logger m_log = LoggerFactory.getLogger(getClass());
    private final VersionedSessionFactory<?> m_sessionFactory;
    private final VersionedSessionDao m_wrapped;
    /**
     * Values are Optional so that a missing session can be cached; the loader fills misses by
     * calling the wrapped getById.
     */
    private final LoadingCache<String, Optional<VersionedSession>> m_cache;

    public VersionedSessionDaoCachingImpl(final VersionedSessionFactory<?> sessionFactory, final VersionedSessionDao wrapped, final int cacheCapacity) {
        Assert.notNull(sessionFactory, "sessionFactory may not be null");
        Assert.notNull(wrapped, "wrapped may not be null");
        m_sessionFactory = sessionFactory;
        m_wrapped = wrapped;
        final CacheLoader<String, Optional<VersionedSession>> cacheLoader = new CacheLoader<String, Optional<VersionedSession>>() {
            @Override
            public Optional<VersionedSession> load(final String key) throws Exception {
                return Optional.fromNullable(m_wrapped.getById(key));
            }
        };
        // Initial and maximum size are both cacheCapacity, which caps the number of cached IDs;
        // recordStats is what makes getStats report hit and miss counts.
        m_cache = CacheBuilder.newBuilder()
                .initialCapacity(cacheCapacity)
                .maximumSize(cacheCapacity)
                .recordStats()
                .build(cacheLoader);
    }

    public CacheStats getStats() {
        return m_cache.stats();
    }

    @Override
    public VersionedSession createOrUpdate(final VersionedSession versionedExpiringSession) throws VersionMismatchException {
        // If the wrapped store throws VersionMismatchException the cache is left as it was; only a
        // successful write caches the returned session, which carries the new version.
        final VersionedSession updatedSession = m_wrapped.createOrUpdate(versionedExpiringSession);
        m_cache.put(versionedExpiringSession.getId(), Optional.of(updatedSession));
        m_log.debug("createOrUpdate - cached up-to-date object");
        return updatedSession;
    }

    @Override
    public VersionedSession getById(final String id) {
        // check the stored version, then decide whether the cached copy can be used
        final Long currentVersion = m_wrapped.getVersion(id);
        if (currentVersion == null) {
            // Cache the absence so that non-existent sessions are not reloaded from the wrapped store
            m_cache.put(id, Optional.<VersionedSession>absent());
            m_log.debug("getById - cached 'absent'");
            return null;
        }
        // Loads through the wrapped getById when the ID is not cached. Example: stored version 5
        // and cached version 5 returns a clone of the cached entry; cached version 4 forces the
        // refresh below.
        final Optional<VersionedSession> cached = m_cache.getUnchecked(id);
        if (cached.isPresent() && cached.get().getVersion() == currentVersion) {
            m_log.debug("getById - cache hit");
            return copyOf(cached);
        }
        // Reloads the entry from the wrapped store; if the session vanished since getVersion, the
        // reloaded value is absent and copyOf returns null.
        m_cache.refresh(id);
        m_log.debug("getById - cache miss");
        return copyOf(m_cache.getUnchecked(id));
    }

    @Override
    public void delete(final String id) {
        m_wrapped.delete(id);
        m_cache.invalidate(id);
        m_log.debug("delete - invalidated object");
    }

    @Override
    public void deleteAll() {
        m_wrapped.deleteAll();
        m_cache.invalidateAll();
        m_log.debug("deleteAll - invalidated all objects");
    }

    @Override
    public Long getVersion(final String id) {
        // Always goes to the wrapped store, never to the cache, since getById relies on it for the
        // fresh version.
        return m_wrapped.getVersion(id);
    }

    /**
     * Returns null for absent, otherwise a new session object built by the factory from the cached
     * one rather than the cached instance itself.
     */
    private VersionedSession copyOf(final Optional<VersionedSession> session) {
        if (session.isPresent()) {
            return m_sessionFactory.clone(session.get());
        }
        return null;
    }

}
