/*
 * Appends SAML log events per site and reads them back newest first, with an optional cap on the
 * row count. Each insert gets a fresh random id that the mapper never reads back. Old events are
 * purged by comparing their timestamps with a cutoff.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JDBCSiteSAMLEventDao extends AbstractDao<SiteSAMLEvent> implements ISiteSAMLEventDao, RowMapper<SiteSAMLEvent>
{
   private final JdbcTemplate m_jdbcTemplate;

   public JDBCSiteSAMLEventDao(final JdbcTemplate jdbcTemplate)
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
   public void create(final SiteSAMLEvent event)
   {
      // A new UUID per call makes every create a separate row, so the same event saved twice gives
      // two rows.
      m_jdbcTemplate.update("INSERT INTO site_saml_events (id, timestamp, log_level, message, site_luid) VALUES (?, ?, ?, ?, ?)",
                            UUID.randomUUID(),
                            Timestamp.from(event.getTimestamp()),
                            event.getLogLevel(),
                            event.getMessage(),
                            event.getSiteId());
   }

   @Override
   @Timed
   public List<SiteSAMLEvent> getAllEventsForSite(final UUID siteId, int limit)
   {
      String select = "SELECT * FROM site_saml_events WHERE site_luid = ? ORDER BY timestamp DESC";
      final Object[] args = {siteId};

      // A limit of zero or less means no cap. For example, a limit of 20 appends " LIMIT 20" after
      // ORDER BY and returns the 20 latest events.
      if (limit > 0)
      {
         select += " LIMIT " + limit;
      }

      return m_jdbcTemplate.query(select, args, this);
   }

   @Override
   @Timed
   public void purgeAllEventsPriorTo(final Instant cutoff)
   {
      // The comparison is strict, so events stamped exactly at the cutoff remain.
      m_jdbcTemplate.update("DELETE FROM site_saml_events WHERE timestamp < ?", Timestamp.from(cutoff));
   }

   @Override
   public SiteSAMLEvent mapRow(final ResultSet resultSet, final int i) throws SQLException
   {
      final Instant timestamp = resultSet.getTimestamp("timestamp").toInstant();
      final String logLevel = resultSet.getString("log_level");
      final String message = resultSet.getString("message");
      final UUID siteId = UUID.fromString(resultSet.getString("site_luid"));

      return new SiteSAMLEvent(timestamp, logLevel, message, siteId);
   }
}
