/*
 * Probes the store; healthy may throw instead of returning false.
 */
package com.elverel.sitesaml.core.storage.dao;

/**
 * Reports whether the storage backend is reachable.
 */
public interface IHealthCheckDao
{
   boolean healthy() throws Exception;
}
