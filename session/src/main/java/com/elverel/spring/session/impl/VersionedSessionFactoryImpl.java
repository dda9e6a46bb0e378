/*
 * Creates VersionedSessionImpl instances for new, copied and next-version sessions. Each copy
 * takes ID, creation time, last access time, max inactive interval and attributes from the source
 * session, but uses this factory's last-accessed-time granularity. Only nextVersion changes the
 * version, adding one.
 */
package com.elverel.spring.session.impl;

import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionFactory;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class VersionedSessionFactoryImpl implements VersionedSessionFactory<VersionedSessionImpl> {
    
    private final Duration m_defaultMaxInactiveInterval;
    /**
     * Defaults to one second; the setter affects only sessions built after it is called.
     */
    private Duration m_lastAccessedTimeGranularity = Duration.ofSeconds(1);

    public VersionedSessionFactoryImpl(final Duration defaultMaxInactiveInterval) {
        m_defaultMaxInactiveInterval = defaultMaxInactiveInterval;
    }
    
    public void setLastAccessedTimeGranularity(Duration lastAccessedTimeGranularity) {
        m_lastAccessedTimeGranularity = lastAccessedTimeGranularity;
    }

    @Override
    public VersionedSessionImpl newSession() {
        final Instant now = Instant.now();
        // Creation and last access share the same instant, the ID is freshly generated and the
        // version starts at 0.
        final VersionedSessionImpl session = new VersionedSessionImpl(
                new HashMap<>(),
                now,
                VersionedSessionImpl.generateId(),
                now,
                m_lastAccessedTimeGranularity,
                m_defaultMaxInactiveInterval,
                0L);
        session.sessionCreated();
        return session;
    }

    @Override
    public VersionedSessionImpl clone(final VersionedSession session) {
        return new VersionedSessionImpl(
                cloneAttributes(session),
                session.getCreationTime(),
                session.getId(),
                session.getLastAccessedTime(),
                m_lastAccessedTimeGranularity,
                session.getMaxInactiveInterval(),
                session.getVersion());
    }

    @Override
    public VersionedSessionImpl nextVersion(final VersionedSession session) {
        return new VersionedSessionImpl(
                cloneAttributes(session),
                session.getCreationTime(),
                session.getId(),
                session.getLastAccessedTime(),
                m_lastAccessedTimeGranularity,
                session.getMaxInactiveInterval(),
                session.getVersion() + 1);
    }

    private Map<String, Serializable> cloneAttributes(final VersionedSession session) {
        // A VersionedSessionImpl supplies its map through getAttributes; any other Session has
        // each attribute copied by name into a new HashMap.
        if (session instanceof VersionedSessionImpl) {
            return ((VersionedSessionImpl) session).getAttributes();
        } else {
            final Map<String, Serializable> attributes = new HashMap<>();
            for (final String attribute : session.getAttributeNames()) {
                // Every value must be Serializable, or the cast throws ClassCastException.
                attributes.put(attribute, (Serializable) session.getAttribute(attribute));
            }
            return attributes;
        }
    }

}
