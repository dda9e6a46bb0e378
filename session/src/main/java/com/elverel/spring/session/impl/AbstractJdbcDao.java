/*
 * Base for JDBC DAOs: a subclass supplies the JdbcTemplate and gets a helper that runs a query
 * expecting at most one row.
 */
package com.elverel.spring.session.impl;

import java.util.List;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Defines some reusable DAO access methods for working with JDBC.
 */
public abstract class AbstractJdbcDao<T> {

    protected abstract JdbcTemplate getJdbcTemplate();

    /**
     * Runs the query with the row mapper and params; zero rows gives null, and two or more throw
     * IncorrectResultSizeDataAccessException with expected size 1 and the actual count.
     */
    protected T getSingleObject(final String query, final RowMapper<T> rowMapper, final Object ... params) {
        List<T> result = getJdbcTemplate().query(query, rowMapper, params);
        if (result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            throw new IncorrectResultSizeDataAccessException("result not unique", 1, result.size());
        }
        return result.get(0);
    }

}
