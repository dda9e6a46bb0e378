/*
 * Holds one logged event for a site: a timestamp, a log level, a message and the site's UUID. All
 * four fields define equality, hashing and a total order that sorts by time first, then by site,
 * level and message. In JSON the timestamp travels as epoch milliseconds through a pair of
 * package-private accessors.
 */
package com.elverel.sitesaml.core.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ComparisonChain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.util.Assert;

public class SiteSAMLEvent implements Comparable<SiteSAMLEvent> {

    private Instant m_timestamp;
    private String m_logLevel;
    private String m_message;
    private UUID m_siteId;

    /**
     * Builds an empty event to be filled through the setters, which skips the constructor's null
     * checks. Neither path checks the timestamp.
     */
    public SiteSAMLEvent() {
    }

    public SiteSAMLEvent(Instant timestamp, String logLevel, String message, UUID siteId) {
        // Mandatory
        Assert.notNull(logLevel, "Missing logLevel");
        Assert.notNull(message, "Missing message");
        Assert.notNull(siteId, "Missing siteId");

        m_timestamp = timestamp;
        m_logLevel = logLevel;
        m_message = message;
        m_siteId = siteId;
    }

    public Instant getTimestamp() {
        return m_timestamp;
    }

    /**
     * Supplies the JSON value of timestamp as epoch milliseconds and needs a non-null timestamp.
     * Sub-millisecond precision is dropped, so an Instant 1.5 ms after the epoch is written as 1.
     */
    @JsonProperty("timestamp")
    long getTimestamp_epochMilli() {
        return m_timestamp.toEpochMilli();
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

    public void setTimestamp(Instant timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * Reads the JSON timestamp back from epoch milliseconds, so 1000 becomes 1970-01-01T00:00:01Z.
     */
    @JsonProperty("timestamp")
    void setTimestamp_epochMilli(long epochMilli) {
        m_timestamp = Instant.ofEpochMilli(epochMilli);
    }

    public void setLogLevel(String logLevel) {
        m_logLevel = logLevel;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public void setSiteId(UUID siteId) {
        m_siteId = siteId;
    }

    /**
     * Compares each field in its natural order, and a null field in either event makes this throw.
     * For non-null fields, a result of zero means all four fields match, which agrees with equals.
     */
    @Override
    public int compareTo(SiteSAMLEvent o) {
        return ComparisonChain.start()
                .compare(m_timestamp, o.m_timestamp)
                .compare(m_siteId, o.m_siteId)
                .compare(m_logLevel, o.m_logLevel)
                .compare(m_message, o.m_message)
                .result();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteSAMLEvent that = (SiteSAMLEvent) o;
        return Objects.equals(m_timestamp, that.m_timestamp) && Objects.equals(m_logLevel, that.m_logLevel) && Objects.equals(m_message, that.m_message) && Objects.equals(m_siteId, that.m_siteId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_timestamp, m_logLevel, m_message, m_siteId);
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append("[timestamp=").append(m_timestamp).append(", siteId=").append(m_siteId).append(", logLevel=").append(m_logLevel).append(", message=").append(m_message).append("]").toString();
    }
}
