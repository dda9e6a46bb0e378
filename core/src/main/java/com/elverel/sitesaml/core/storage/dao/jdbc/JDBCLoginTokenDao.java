/*
 * Persists login tokens as Java-serialized bytes next to their expiry instant, keyed by UUID.
 * Writes insert first and update on a duplicate key. Reads go through mapRow, which this class
 * implements itself, so the DAO is passed as its own RowMapper. Expired rows are removed in bulk
 * by comparing expire_time with an instant the caller supplies.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.SerializationUtils;

public class JDBCLoginTokenDao extends AbstractDao<LoginToken> implements ILoginTokenDao, RowMapper<LoginToken>
{
    private static final String TABLE_NAME = "login_tokens";
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private final JdbcTemplate m_jdbcTemplate;

    public JDBCLoginTokenDao(final JdbcTemplate jdbcTemplate)
    {
        m_jdbcTemplate = jdbcTemplate;
    }

    @Override
    protected JdbcTemplate getJdbcTemplate()
    {
        return m_jdbcTemplate;
    }

    @Override
    @Timed
    public void createOrUpdate(final LoginToken loginToken)
    {
        // The token is serialized once and the bytes are reused by both statements, so the insert
        // and the update store identical data.
        final byte[] bytes = SerializationUtils.serialize(loginToken);
        try
        {
            m_jdbcTemplate.update("INSERT INTO " + TABLE_NAME + " (id, expire_time, token_data) VALUES (?, ?, ?)",
                                  loginToken.getId(), Timestamp.from(loginToken.getExpiration()), bytes);
        }
        catch (DuplicateKeyException e)
        {
            m_jdbcTemplate.update("UPDATE " + TABLE_NAME + " SET expire_time = ?, token_data = ? WHERE id = ?",
                                  Timestamp.from(loginToken.getExpiration()), bytes, loginToken.getId());
        }
    }

    @Override
    @Timed
    public LoginToken getById(final UUID id)
    {
        // Only token_data is selected, and that is all mapRow reads. A blob that fails to
        // deserialize makes mapRow return null, which getSingleObject then returns.
        return getSingleObject("SELECT token_data FROM " + TABLE_NAME + " WHERE id = ?", this, id);
    }

    @Override
    @Timed
    public void delete(final UUID id)
    {
        m_jdbcTemplate.update("DELETE FROM " + TABLE_NAME + " WHERE id = ?", id);
    }

    @Override
    @Timed
    public void cleanupExpired(final Instant now)
    {
        // The comparison is strict, so a token whose expiry equals now is kept. Because now comes
        // from the caller, the cutoff does not depend on the database clock.
        m_jdbcTemplate.update("DELETE FROM " + TABLE_NAME + " WHERE expire_time < ?", Timestamp.from(now));
    }

    @Override
    @Timed
    public List<LoginToken> getAll()
    {
        return m_jdbcTemplate.query("SELECT * FROM " + TABLE_NAME, this);
    }

    @Override
    @Timed
    public List<LoginToken> getByIds(final Collection<UUID> ids)
    {
        if (ids.isEmpty())
        {
            return Collections.emptyList();
        }

        // The ids are inlined as quoted literals, for example WHERE id IN ('<uuid1>','<uuid2>').
        // The empty check above avoids producing IN ().
        final String queryString = "SELECT * FROM " + TABLE_NAME + " WHERE id IN " + JDBCLoginTokenDao.getInClause(ids);
        return m_jdbcTemplate.query(queryString, this);
    }

    /**
     * Deserialization failures are logged and mapped to null, so getAll and getByIds can contain
     * null entries instead of failing the whole query.
     */
    @Override
    public LoginToken mapRow(final ResultSet resultSet, final int rowNum) throws SQLException
    {
        final byte[] bytes = resultSet.getBytes("token_data");
        final LoginToken loginToken;
        try
        {
            loginToken = (LoginToken)SerializationUtils.deserialize(bytes);
        }
        catch (RuntimeException e)
        {
            m_logger.error("Error deserializing login token", e);
            return null;
        }

        m_logger.debug("mapRow[row] -> {} bytes", bytes.length);
        return loginToken;
    }
}
