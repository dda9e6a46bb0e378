/*
 * Registers a ReadOnlyAspect bean only when the readOnly property is present and not "false".
 * Otherwise neither this configuration nor the aspect exists.
 */
package com.elverel.sitesaml.webapp.spring.config;

import com.elverel.sitesaml.core.aspect.ReadOnlyAspect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * setup read only mode
 */
@Configuration
@ConditionalOnProperty("readOnly")
public class ReadOnlyContext
{

    @Bean
    public ReadOnlyAspect readOnlyAspect()
    {
        return new ReadOnlyAspect();
    }
}
