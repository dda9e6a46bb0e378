/*
 * Stores sessions as Java-serialized blobs in a sessions table through a JdbcTemplate, with
 * optimistic locking on a version column. A write first tries an INSERT and falls back to a
 * version-conditioned UPDATE when the ID already exists. Reads deserialize the blob through this
 * class acting as its own RowMapper. Optional Codahale histograms, set after construction, record
 * the version and byte size of each successful write.
 */
package com.elverel.spring.session.impl;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.annotation.Timed;
import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.SerializationUtils;

public class VersionedSessionDaoJdbcImpl extends AbstractJdbcDao<VersionedSession> implements VersionedSessionDao, RowMapper<VersionedSession> {

    private static final Logger log = LoggerFactory.getLogger(VersionedSessionDaoJdbcImpl.class);

    protected final JdbcTemplate m_jdbcTemplate;

    private final VersionedSessionFactory<?> m_sessionFactory;

    private Histogram m_versionHistogram;

    private Histogram m_sizeHistogram;

    public VersionedSessionDaoJdbcImpl(final VersionedSessionFactory<?> sessionFactory, final JdbcTemplate jdbcTemplate) {
        m_sessionFactory = sessionFactory;
        m_jdbcTemplate = jdbcTemplate;
    }

    public void setVersionHistogram(Histogram histogram) {
        m_versionHistogram = histogram;
    }

    public void setSizeHistogram(Histogram histogram) {
        m_sizeHistogram = histogram;
    }

    @Override
    @Timed
    public VersionedSession createOrUpdate(VersionedSession currentVersionSession) throws VersionMismatchException {
        // The serialized bytes and the stored version both come from the next-version copy, while
        // the UPDATE condition uses the caller's current version.
        final VersionedSession nextVersionSession = m_sessionFactory.nextVersion(currentVersionSession);
        final byte[] httpSession = SerializationUtils.serialize(nextVersionSession);
        final long currentVersion = currentVersionSession.getVersion();
        try {
            insert(nextVersionSession, httpSession);
        }
        catch (DuplicateKeyException e) {
            // Example: the caller holds version 3, so the row is written as version 4 only WHERE
            // version = 3; if another writer already stored 4, no row matches and the result is 0.
            int rowsAffected = update(nextVersionSession, httpSession, currentVersion);
            if (rowsAffected == 0) {
                throw new VersionMismatchException();
            }
        }
        // Reached only after a successful insert or update.
        updateStats(nextVersionSession.getVersion(), httpSession.length);
        return nextVersionSession;
    }

    @Override
    @Timed
    public VersionedSession getById(String id) {
        // A row whose blob fails to deserialize maps to null, so it reads as not found.
        return getSingleObject("SELECT * FROM sessions WHERE id = ?", this, id);
    }

    @Override
    @Timed
    public void delete(String id) {
        m_jdbcTemplate.update("DELETE FROM sessions WHERE id = ?", id);
    }

    @Override
    @Timed
    public void deleteAll() {
        m_jdbcTemplate.update("TRUNCATE TABLE sessions");
    }

    @Override
    @Timed
    public Long getVersion(String id) {
        // Reads only the version column, so no blob is deserialized; with several rows the first
        // one wins.
        final List<Long> versions = m_jdbcTemplate.queryForList("SELECT version FROM sessions WHERE id = ?", Long.class, id);
        if (versions.isEmpty()) {
            return null;
        } else {
            return versions.get(0);
        }
    }

    @Override
    public VersionedSession mapRow(ResultSet rs, int rowNum) throws SQLException {
        try {
            // Deserialization errors are logged and swallowed here rather than failing the whole
            // query.
            return (VersionedSession) SerializationUtils.deserialize(rs.getBytes("http_session"));
        } catch (RuntimeException e) {
            log.error("Error deserializing session", e);
            return null;
        }
    }

    @Override
    protected JdbcTemplate getJdbcTemplate() {
        return m_jdbcTemplate;
    }

    protected int insert(final VersionedSession session, final byte[] httpSession) {
        // last_accessed_at is stored as epoch milliseconds; the insert throws
        // DuplicateKeyException when the ID already exists, which createOrUpdate relies on to
        // switch to update.
        return m_jdbcTemplate.update("INSERT INTO sessions (last_accessed_at, http_session, id, version) VALUES (?, ?, ?, ?)",
                session.getLastAccessedTime().toEpochMilli(),
                httpSession,
                session.getId(),
                session.getVersion());
    }

    protected int update(final VersionedSession session, final byte[] httpSession, final long currentVersion) {
        // Compare-and-set: the row changes only if its stored version still equals currentVersion,
        // and the affected row count tells the caller whether it did.
        return m_jdbcTemplate.update("UPDATE sessions SET last_accessed_at = ?, http_session = ?, version = ? WHERE version = ? AND id = ?",
                session.getLastAccessedTime().toEpochMilli(),
                httpSession,
                session.getVersion(),
                currentVersion,
                session.getId());
    }

    protected void updateStats(final long version, final int length) {
        // Each histogram is optional and skipped while null.
        if (m_versionHistogram != null) {
            m_versionHistogram.update(version);
        }
        if (m_sizeHistogram != null) {
            m_sizeHistogram.update(length);
        }
    }

}
