/*
 * Reports database health by running a trivial query through the JdbcTemplate. A failure surfaces
 * as an exception rather than as a false result.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import com.codahale.metrics.annotation.Timed;
import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;

import org.springframework.jdbc.core.JdbcTemplate;

public class JDBCHealthCheckDao implements IHealthCheckDao
{
   private final JdbcTemplate m_jdbcTemplate;

   public JDBCHealthCheckDao(final JdbcTemplate jdbcTemplate)
   {
      m_jdbcTemplate = jdbcTemplate;
   }

   @Override
   @Timed
   public boolean healthy() throws Exception
   {
      // The value is discarded; reaching the next line is the success signal.
      m_jdbcTemplate.queryForObject("SELECT 1", Integer.class);
      return true;
   }
}
