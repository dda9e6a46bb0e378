/*
 * Binds the login-token.* properties to a Spring bean that says whether login tokens are on and
 * how long each one lives. By default tokens are off and live 900 seconds, and the setter refuses
 * any lifetime that is not positive.
 */
package com.elverel.sitesaml.webapp.spring.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Spring Boot configuration for login token support. This wraps several properties in the format 'login-token.*'.
 */
@Component
@ConfigurationProperties("login-token")
public class LoginTokenConfig
{

    /**
     * 15 * 60 gives 900 seconds, or fifteen minutes, used until the property is set.
     */
    public static final int DEFAULT_TOKEN_TIME_TO_LIVE_SECONDS = 15 * 60;
    private int m_tokenTimeToLiveSeconds = DEFAULT_TOKEN_TIME_TO_LIVE_SECONDS;
    private boolean m_enabled = false;

    public int getTokenTimeToLiveSeconds()
    {
        return m_tokenTimeToLiveSeconds;
    }

    public void setTokenTimeToLiveSeconds(int tokenTimeToLiveSeconds)
    {
        // A value such as 0 or -5 makes Assert.isTrue throw IllegalArgumentException while
        // properties are bound, so it is never stored.
        Assert.isTrue(tokenTimeToLiveSeconds > 0, "time-to-live must be positive");
        m_tokenTimeToLiveSeconds = tokenTimeToLiveSeconds;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.m_enabled = enabled;
    }
}
