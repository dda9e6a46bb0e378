/*
 * Holds the session tuning values bound from spring-session.* properties. HttpSessionConfig reads
 * them when it builds the session factory and repository.
 */
package com.elverel.sitesaml.webapp.spring.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component 
@ConfigurationProperties(prefix = "spring-session")
public class HttpSessionProperties {
    
    /**
     * A property left unset keeps the Java default of zero. With cacheSize 0 no cache wrapper is
     * created, and with defaultDurationSeconds 0 the default session duration is zero.
     */
    private int m_numSaveAttempts;
    private int m_defaultDurationSeconds;
    private int m_cacheSize;
    /**
     * A double, so a fractional millisecond delay such as 12.5 can be configured.
     */
    private double m_initialRetryDelayMs;
    private long m_lastAccessedTimeGranularityMs;

    public int getNumSaveAttempts() {
        return m_numSaveAttempts;
    }
    public void setNumSaveAttempts(int numSaveAttempts) {
        m_numSaveAttempts = numSaveAttempts;
    }
    public int getDefaultDurationSeconds() {
        return m_defaultDurationSeconds;
    }
    public void setDefaultDurationSeconds(int defaultDurationSeconds) {
        m_defaultDurationSeconds = defaultDurationSeconds;
    }
    public int getCacheSize() {
        return m_cacheSize;
    }
    public void setCacheSize(int cacheSize) {
        m_cacheSize = cacheSize;
    }
    public double getInitialRetryDelayMs() {
        return m_initialRetryDelayMs;
    }
    public void setInitialRetryDelayMs(double initialRetryDelayMs) {
        m_initialRetryDelayMs = initialRetryDelayMs;
    }
    public long getLastAccessedTimeGranularityMs() {
        return m_lastAccessedTimeGranularityMs;
    }
    public void setLastAccessedTimeGranularityMs(long lastAccessedTimeGranularityMs) {
        m_lastAccessedTimeGranularityMs = lastAccessedTimeGranularityMs;
    }

}
