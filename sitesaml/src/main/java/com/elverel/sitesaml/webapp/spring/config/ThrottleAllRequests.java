/*
 * Holds the throttle-all-requests.* properties: an enable flag, a per-IP threads value and a
 * burstiness value. All three are wrapper types with no defaults, so a property left unset reads
 * back as null rather than false or 0.
 */
package com.elverel.sitesaml.webapp.spring.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration for how many requests an IP can make
 */
@Component
@ConfigurationProperties(prefix = "throttle-all-requests")
public class ThrottleAllRequests
{

    /**
     * Null until bound, so callers reading getEnable must treat null as a separate case from
     * false.
     */
    private Boolean m_enable;
    private Double m_threadsPerIP;
    private Double m_burstiness;

    public Double getThreadsPerIP()
    {
        return m_threadsPerIP;
    }

    public void setThreadsPerIP(Double threads)
    {
        this.m_threadsPerIP = threads;
    }

    public Double getBurstiness()
    {
        return m_burstiness;
    }

    public void setBurstiness(Double burstiness)
    {
        this.m_burstiness = burstiness;
    }

    public void setEnable(Boolean enable)
    {
        this.m_enable = enable;
    }

    public Boolean getEnable()
    {
        return m_enable;
    }
}
