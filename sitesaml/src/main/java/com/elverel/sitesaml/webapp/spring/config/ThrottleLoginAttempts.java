/*
 * Holds the throttle-login-attempts.* properties: an enable flag, a rate per email and a
 * burstiness value. The fields are wrapper types with no defaults, so an unset property gives null
 * rather than false or 0.
 */
package com.elverel.sitesaml.webapp.spring.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration for how many SAML login attempts the server will process.
 */
@Component
@ConfigurationProperties(prefix = "throttle-login-attempts")
public class ThrottleLoginAttempts
{

    /**
     * Null unless set, so unboxing getEnable() into a boolean would throw NullPointerException.
     */
    private Boolean m_enable;
    private Double m_ratePerEmail;
    private Double m_burstiness;

    public Double getRatePerEmail()
    {
        return m_ratePerEmail;
    }

    public void setRatePerEmail(Double ratePerEmail)
    {
        this.m_ratePerEmail = ratePerEmail;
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
