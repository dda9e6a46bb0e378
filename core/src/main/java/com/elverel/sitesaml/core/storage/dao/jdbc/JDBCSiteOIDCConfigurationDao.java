/*
 * Stores one OIDC configuration per site in site_oidc_configurations, keyed by site_luid.
 * createOrUpdate binds a single argument array to an INSERT and, when the key already exists, to
 * an UPDATE of the other four columns. The class is its own RowMapper. Single-id and multi-id
 * reads use the shared getSingleObject and getInClause helpers.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JDBCSiteOIDCConfigurationDao extends AbstractDao<SiteOIDCConfiguration> implements ISiteOIDCConfigurationDao, RowMapper<SiteOIDCConfiguration>
{
   private final JdbcTemplate m_jdbcTemplate;

   public JDBCSiteOIDCConfigurationDao(final JdbcTemplate jdbcTemplate)
   {
      m_jdbcTemplate = jdbcTemplate;
   }

   @Override
   @Timed
   public SiteOIDCConfiguration getById(final UUID siteId)
   {
      // Returns null when the site has no row. More than one row for the same site_luid throws
      // IncorrectResultSizeDataAccessException.
      return getSingleObject("SELECT * FROM site_oidc_configurations WHERE site_luid = ?", this, siteId);
   }

   @Override
   @Timed
   public List<SiteOIDCConfiguration> getByIds(final Collection<UUID> ids)
   {
      if (ids.isEmpty())
      {
         return Collections.emptyList();
      }

      // Each UUID's toString is inlined in single quotes. The empty guard above keeps the query
      // from ending in IN ().
      final String queryString = "SELECT * FROM site_oidc_configurations WHERE site_luid IN " + JDBCSiteOIDCConfigurationDao.getInClause(ids);
      return m_jdbcTemplate.query(queryString, this);
   }

   @Override
   @Timed
   public void createOrUpdate(final SiteOIDCConfiguration configuration)
   {
      // configuration.getId() must stay last so one array binds both statements. It is the last
      // insert column, and it is the WHERE value after the four SET values in the update.
      // Reordering either statement breaks this.
      final Object[] args = {configuration.isEnabled(),
                             configuration.getKnownProviderAlias(),
                             configuration.getSalesforceDomain(),
                             configuration.isAllowEmbeddedAuthentication(),
                             configuration.getId()};

      try
      {
         m_jdbcTemplate.update("INSERT INTO site_oidc_configurations (is_enabled, known_provider_alias, salesforce_domain, allow_embedded_authentication, site_luid) VALUES (?, ?, ?, ?, ?)", args);
      }
      catch (DuplicateKeyException e)
      {
         // This runs only after a duplicate key. The UPDATE never changes site_luid itself,
         // because site_luid serves only as the WHERE value.
         m_jdbcTemplate.update("UPDATE site_oidc_configurations SET is_enabled = ?, known_provider_alias = ?, salesforce_domain = ?, allow_embedded_authentication = ? WHERE site_luid = ?", args);
      }

   }

   @Override
   @Timed
   public void delete(final UUID id)
   {
      // A site with no row updates zero rows and does not throw.
      m_jdbcTemplate.update("DELETE FROM site_oidc_configurations WHERE site_luid = ?", id);
   }

   @Override
   @Timed
   public List<SiteOIDCConfiguration> getAll()
   {
      return m_jdbcTemplate.query("SELECT * FROM site_oidc_configurations", this);
   }

   @Override
   protected JdbcTemplate getJdbcTemplate()
   {
      return m_jdbcTemplate;
   }

   @Override
   public SiteOIDCConfiguration mapRow(final ResultSet resultSet, final int i) throws SQLException
   {
      // UUID.fromString throws IllegalArgumentException when the site_luid text is not a UUID,
      // which fails the whole query.
      final UUID siteId = UUID.fromString(resultSet.getString("site_luid"));

      // Under JDBC, getBoolean yields false for SQL NULL, so a null flag column reads back as
      // false.
      return new SiteOIDCConfiguration(siteId,
                                       resultSet.getBoolean("is_enabled"),
                                       resultSet.getString("known_provider_alias"),
                                       resultSet.getString("salesforce_domain"),
                                       resultSet.getBoolean("allow_embedded_authentication"));
   }
}
