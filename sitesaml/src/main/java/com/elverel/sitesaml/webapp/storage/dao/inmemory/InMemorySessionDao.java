/*
 * Keeps sessions in the inherited in-memory map and adds removal of all sessions of one site.
 * deleteBySiteId is synchronized, so the scan and removal run under this instance's lock.
 */
package com.elverel.sitesaml.webapp.storage.dao.inmemory;

import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.SessionDaoUtil;
import com.elverel.spring.session.VersionedSessionFactory;
import com.elverel.spring.session.impl.VersionedSessionDaoInMemoryImpl;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.session.Session;

/**
 * Session in memory DAO implementation
 **/
public class InMemorySessionDao extends VersionedSessionDaoInMemoryImpl implements ISessionDao
{

    public InMemorySessionDao(VersionedSessionFactory<?> factory)
    {
        super(factory);
    }

    @Override
    public synchronized void deleteBySiteId(UUID siteId)
    {
        // removeIf on values() removes the matching entries from the map itself, not from a copy.
        m_sessions.values().removeIf(hasSiteId(siteId));
    }

    private Predicate<? super Session> hasSiteId(UUID siteId)
    {
        // Objects.equals also matches two nulls, so a null siteId removes sessions whose site id
        // is null.
        return session -> Objects.equals(SessionDaoUtil.getSiteId(session), siteId);
    }
}
