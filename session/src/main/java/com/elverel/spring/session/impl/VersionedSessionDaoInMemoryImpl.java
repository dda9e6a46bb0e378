/*
 * Keeps sessions in a HashMap keyed by ID, with every access to the map in these methods
 * synchronized on the DAO instance. Writes store the factory's next-version copy and reads return
 * clones, so callers never hold the stored object.
 */
package com.elverel.spring.session.impl;

import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import java.util.HashMap;
import java.util.Map;

public class VersionedSessionDaoInMemoryImpl implements VersionedSessionDao {

    protected Map<String, VersionedSession> m_sessions = new HashMap<>();
    private final VersionedSessionFactory<?> m_factory;

    public VersionedSessionDaoInMemoryImpl(VersionedSessionFactory<?> factory) {
        m_factory = factory;
    }

    @Override
    public synchronized VersionedSession createOrUpdate(VersionedSession session) throws VersionMismatchException {
        final VersionedSession existingSession = m_sessions.get(session.getId());
        // A session with no stored entry is accepted at any version; an existing entry must have
        // exactly the caller's version.
        if (existingSession != null && existingSession.getVersion() != session.getVersion()) {
            throw new VersionMismatchException();
        }
        final VersionedSession nextVersionSession = m_factory.nextVersion(session);
        m_sessions.put(session.getId(), nextVersionSession);
        return nextVersionSession;
    }

    @Override
    public synchronized VersionedSession getById(String id) {
        final VersionedSession session = m_sessions.get(id);
        return session == null ? null : m_factory.clone(session);
    }

    @Override
    public synchronized void delete(String id) {
        m_sessions.remove(id);
    }

    @Override
    public synchronized void deleteAll() {
        m_sessions.clear();
    }

    @Override
    public Long getVersion(String id) {
        // Not synchronized itself, but reads through the synchronized getById, paying for a clone
        // just to get the version.
        final VersionedSession session = getById(id);
        return session == null ? null : session.getVersion();
    }

}
