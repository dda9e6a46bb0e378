/*
 * An immutable value for one admin-log line. The constructor sets the fields once and nothing
 * changes them later.
 */
package com.elverel.sitesaml.shared.model;

import java.util.UUID;

/**
 * One line of a site's admin log as the admin log API returns it.
 */
public class LogEntry {

    /**
     * Taken from the constructor's timestampEpochMillis argument without conversion.
     */
    private final long m_timestamp;
    /**
     * Free text such as INFO or WARN, not checked against a fixed set.
     */
    private final String m_logLevel;
    private final String m_message;
    private final UUID m_siteId;

    /**
     * No argument is checked; a null message or siteId is kept as null.
     */
    public LogEntry(long timestampEpochMillis, String logLevel, String message, UUID siteId) {
        m_timestamp = timestampEpochMillis;
        m_logLevel = logLevel;
        m_message = message;
        m_siteId = siteId;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return m_timestamp;
    }

    public String getLogLevel() {
        return m_logLevel;
    }

    public String getMessage() {
        return m_message;
    }

    public UUID getSiteId() {
        return m_siteId;
    }
}
