/*
 * Stores versioned sessions as rows of site_saml_sessions through JdbcTemplate: site id,
 * last-access time, serialized session blob, id and version. insert and update return the affected
 * row count. update changes a row only while its stored version still equals currentVersion.
 * Lookups, deletes and the version query are single statements keyed on id, plus deletion by site
 * id and a full truncate.
 */
package com.elverel.sitesaml.webapp.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.SessionDaoUtil;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionFactory;
import com.elverel.spring.session.impl.VersionedSessionDaoJdbcImpl;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Session DAO for JDBC
 **/
public class JDBCSessionDao extends VersionedSessionDaoJdbcImpl implements ISessionDao
{

    public JDBCSessionDao(VersionedSessionFactory<?> factory, JdbcTemplate jdbcTemplate)
    {
        super(factory, jdbcTemplate);
    }

    @Timed
    @Override
    public void deleteBySiteId(UUID siteId)
    {
        // One statement removes all of the site's rows, and a site with no sessions just updates
        // zero rows.
        this.m_jdbcTemplate.update("DELETE FROM site_saml_sessions WHERE site_luid = ?", siteId);
    }

    protected int insert(VersionedSession session, byte[] blob)
    {
        // The last-access Instant goes through epoch milliseconds into a Timestamp, so any
        // precision finer than a millisecond is dropped.
        return m_jdbcTemplate.update("INSERT INTO site_saml_sessions (site_luid, last_accessed_at, http_session, id, version) VALUES (?, ?, ?, ?, ?)",
                SessionDaoUtil.getSiteId(session),
                new Timestamp(session.getLastAccessedTime().toEpochMilli()),
                blob,
                session.getId(),
                session.getVersion());
    }

    protected int update(VersionedSession session, byte[] blob, long currentVersion)
    {
        // Optimistic check: with version 3 stored and currentVersion 3, the row takes
        // session.getVersion() and 1 is returned. If another writer already moved it to 4, no row
        // matches and 0 is returned.
        return m_jdbcTemplate.update("UPDATE site_saml_sessions SET site_luid = ?, last_accessed_at = ?, http_session = ?, version = ? " +
                        "WHERE version = ? AND id = ?",
                SessionDaoUtil.getSiteId(session),
                new Timestamp(session.getLastAccessedTime().toEpochMilli()),
                blob,
                session.getVersion(),
                currentVersion,
                session.getId());
    }

    @Timed
    public VersionedSession getById(String sessionId)
    {
        // The id lookup is mapped into a session by the inherited getSingleObject, with this
        // instance passed as its second argument.
        return getSingleObject("SELECT * FROM site_saml_sessions WHERE id = ?",
                this, sessionId
        );
    }

    @Timed
    public void delete(String id)
    {
        m_jdbcTemplate.update("DELETE FROM site_saml_sessions WHERE id = ?", id);
    }

    @Timed
    public void deleteAll()
    {
        // TRUNCATE empties the whole table, removing sessions of every site at once.
        m_jdbcTemplate.update("TRUNCATE TABLE site_saml_sessions");
    }

    @Timed
    public Long getVersion(String id)
    {
        // queryForList gives an empty list instead of an exception when no row has this id, so a
        // missing session comes back as null.
        List<Long> resultVersions = m_jdbcTemplate.queryForList("SELECT version FROM site_saml_sessions WHERE id = ?", Long.class, id);
        if (resultVersions.isEmpty())
        {
            return null;
        }
        return resultVersions.get(0);
    }
}
