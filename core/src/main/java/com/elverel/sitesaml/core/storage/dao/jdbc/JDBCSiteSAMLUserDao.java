/*
 * Stores SAML users per site, each with a UUID id, a user name, an auth user id and an
 * authentication type held as text. Every lookup by name compares through lower(), so names match
 * without regard to case. createOrUpdate uses that lookup to refuse a second id for the same name
 * on one site, then tries an INSERT that falls back to an UPDATE by id. The class is its own
 * RowMapper, so every query returns mapped SiteSAMLUser objects.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JDBCSiteSAMLUserDao extends AbstractDao<SiteSAMLUser> implements ISiteSAMLUserDao, RowMapper<SiteSAMLUser>
{
    private final JdbcTemplate m_jdbcTemplate;

    public JDBCSiteSAMLUserDao(final JdbcTemplate jdbcTemplate)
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
    public void createOrUpdate(final SiteSAMLUser user)
    {
        // The lookup ignores case, so "Alice" and "alice" on the same site collide. If two rows
        // already match, getSingleObject throws IncorrectResultSizeDataAccessException before
        // anything is written.
        final SiteSAMLUser existing = getByUserNameAndSiteId(user.getUserName(), user.getSiteId());

        // A match with the same id is an update of that user and is allowed. No match means the
        // name is new on that site.
        if (existing != null && !Objects.equals(existing.getId(), user.getId()))
        {
            throw new IllegalArgumentException("Another user by the same userName and siteId already exists");
        }

        try
        {
            // The enum is stored through toString and read back in mapRow through valueOf, so the
            // two forms must agree for rows to load.
            m_jdbcTemplate.update("INSERT INTO site_saml_users (site_luid, user_name, id, auth_user_id, authentication_type) VALUES (?, ?, ?, ?, ?)",
                                  user.getSiteId(),
                                  user.getUserName(),
                                  user.getId(),
                                  user.getAuthUserId(),
                                  user.getAuthenticationType().toString());
        }
        catch (DuplicateKeyException e)
        {
            // Runs when the insert hits a duplicate key. Only user_name and authentication_type
            // change, so site_luid and auth_user_id keep the values stored first.
            m_jdbcTemplate.update("UPDATE site_saml_users SET user_name = ?, authentication_type = ? WHERE id = ?",
                                  user.getUserName(),
                                  user.getAuthenticationType().toString(),
                                  user.getId());
        }
    }

    @Override
    @Timed
    public void delete(final UUID userId)
    {
        m_jdbcTemplate.update("DELETE FROM site_saml_users WHERE id = ?", userId);
    }

    @Override
    @Timed
    public boolean existBySiteId(final UUID siteId)
    {
        // LIMIT 1 caps the check at one mapped row; any row makes the result true.
        return !m_jdbcTemplate.query("SELECT * FROM site_saml_users WHERE site_luid = ? LIMIT 1", this, siteId).isEmpty();
    }

    @Override
    @Timed
    public void deleteBySiteId(final UUID siteId)
    {
        m_jdbcTemplate.update("DELETE FROM site_saml_users WHERE site_luid = ?", siteId);
    }

    @Override
    @Timed
    public List<SiteSAMLUser> getAll()
    {
        return m_jdbcTemplate.query("SELECT * FROM site_saml_users", this);
    }

    @Override
    @Timed
    public SiteSAMLUser getById(final UUID id)
    {
        return getSingleObject("SELECT * FROM site_saml_users WHERE id = ?", this, id);
    }

    @Override
    @Timed
    public List<SiteSAMLUser> getByIds(final Collection<UUID> ids)
    {
        if (ids.isEmpty())
        {
            return Collections.emptyList();
        }

        final String queryString = "SELECT * FROM site_saml_users WHERE id IN " + JDBCSiteSAMLUserDao.getInClause(ids);
        return m_jdbcTemplate.query(queryString, this);
    }

    @Override
    @Timed
    public List<SiteSAMLUser> getByUserName(final String userName)
    {
        // This matches across all sites, so one name can return several users.
        return m_jdbcTemplate.query("SELECT * FROM site_saml_users WHERE lower(user_name) = lower(?)", this, userName);
    }

    @Override
    @Timed
    public List<SiteSAMLUser> getBySiteId(final UUID siteId)
    {
        return m_jdbcTemplate.query("SELECT * FROM site_saml_users WHERE site_luid = ?", this, siteId);
    }

    @Override
    @Timed
    public SiteSAMLUser getByUserNameAndSiteId(final String userName, final UUID siteId)
    {
        return getSingleObject("SELECT * FROM site_saml_users WHERE lower(user_name) = lower(?) AND site_luid = ?", this, userName, siteId);
    }

    @Override
    public SiteSAMLUser mapRow(final ResultSet resultSet, final int i) throws SQLException
    {
        final UUID id = UUID.fromString(resultSet.getString("id"));
        final UUID siteId = UUID.fromString(resultSet.getString("site_luid"));
        final String userName = resultSet.getString("user_name");
        final String authUserId = resultSet.getString("auth_user_id");
        // valueOf throws IllegalArgumentException when the stored text is not a constant name,
        // which fails the whole query.
        final UserConfiguration.AuthenticationType authenticationType = UserConfiguration.AuthenticationType.valueOf(resultSet.getString("authentication_type"));
        return new SiteSAMLUser(id, siteId, userName, authUserId, authenticationType);
    }

    @Override
    public List<SiteSAMLUser> getUsersBySiteIdAndAuthenticationType(UUID siteId, UserConfiguration.AuthenticationType authenticationType)
    {
        // Unlike the name lookups, authentication_type is compared exactly, using the same
        // toString form that createOrUpdate writes.
        return m_jdbcTemplate.query("SELECT * FROM site_saml_users WHERE site_luid = ? and authentication_type = ?", this, siteId, authenticationType.toString());
    }
}
