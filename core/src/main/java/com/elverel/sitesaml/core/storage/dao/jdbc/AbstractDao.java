/*
 * Base for the JDBC DAOs: each subclass supplies its JdbcTemplate, and the shared helpers reduce a
 * query to at most one row or build a literal IN list from ids.
 */
package com.elverel.sitesaml.core.storage.dao.jdbc;

import java.util.List;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractDao<T>
{
   protected abstract JdbcTemplate getJdbcTemplate();

   /**
    * Returns null when no row matches and the row itself when exactly one does. Two or more rows
    * throw IncorrectResultSizeDataAccessException with the expected count 1 and the actual count.
    */
   protected T getSingleObject(final String query,
                               final RowMapper<T> rowMapper,
                               final Object... params)
   {
      final List<T> result = getJdbcTemplate().query(query, rowMapper, params);

      if (result.isEmpty())
      {
         return null;
      }

      if (result.size() > 1)
      {
         throw new IncorrectResultSizeDataAccessException("result not unique", 1, result.size());
      }

      return result.get(0);
   }

   /**
    * Each id's toString is wrapped in single quotes and joined with commas, so ids 7 and 9 give
    * ('7','9'). An empty iterable gives (), which is why callers return early on empty input.
    */
   protected static String getInClause(final Iterable<?> ids)
   {
      final StringBuilder builder = new StringBuilder("(");
      boolean first = true;
      for (final Object id : ids)
      {
         if (!first)
         {
            builder.append(",");
         }

         first = false;
         builder.append("'").append(id).append("'");
      }

      return builder.append(")").toString();
   }
}
