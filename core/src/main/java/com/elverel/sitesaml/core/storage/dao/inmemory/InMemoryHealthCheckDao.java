/*
 * Health check for in-memory storage that always reports healthy and never throws.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;

public class InMemoryHealthCheckDao implements IHealthCheckDao {

    @Override
    public boolean healthy() throws Exception {
        return true;
    }
}
