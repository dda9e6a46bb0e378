/*
 * Sets up Spring Session with the application's versioned session types. The session factory,
 * built from spring-session properties, is always defined. The cookie serializer and session
 * repository are created only in a web application, where Spring HTTP session support is enabled.
 * The repository reads and writes sessions through whichever VersionedSessionDao bean the active
 * storage context provides, wrapped in a cache when the configured size calls for it.
 */
package com.elverel.sitesaml.webapp.spring.config;

import com.elverel.sitesaml.webapp.SameSiteSettingCookieSerializer;
import com.elverel.spring.session.VersionedSessionDao;
import com.elverel.spring.session.impl.VersionedSessionDaoCachingImpl;
import com.elverel.spring.session.impl.VersionedSessionFactoryImpl;
import com.elverel.spring.session.impl.VersionedSessionRepositoryImpl;

import java.time.Duration;

import javax.servlet.ServletContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.config.annotation.web.http.EnableSpringHttpSession;
import org.springframework.session.web.http.CookieSerializer;

@Configuration
public class HttpSessionConfig {
            
    @Bean
    public VersionedSessionFactoryImpl sessionFactory(HttpSessionProperties properties) {
        // Both values arrive as plain numbers: for example, defaultDurationSeconds 1800 gives a
        // 30-minute default, and the granularity is taken as milliseconds.
        VersionedSessionFactoryImpl result = new VersionedSessionFactoryImpl(Duration.ofSeconds(properties.getDefaultDurationSeconds()));    
        result.setLastAccessedTimeGranularity(Duration.ofMillis(properties.getLastAccessedTimeGranularityMs()));
        return result;
    }

    @Configuration
    @ConditionalOnWebApplication
    @EnableSpringHttpSession
    public static class WebConfig {

        private static final String SESSION_COOKIE_NAME = "JSESSIONID";

        @Bean
        public CookieSerializer cookieSerializer(final ServletContext servletContext) {
            SameSiteSettingCookieSerializer cookieSerializer = new SameSiteSettingCookieSerializer();
            cookieSerializer.setCookieName(SESSION_COOKIE_NAME);
            cookieSerializer.setUseHttpOnlyCookie(true);
            // SameSite None lets browsers send the session cookie on cross-site requests, not only
            // on same-site ones.
            cookieSerializer.setSameSite("None");
            return cookieSerializer;
        }

        @Bean
        public VersionedSessionRepositoryImpl sessionRepository(
                HttpSessionProperties properties, 
                VersionedSessionDao sessionDao,
                VersionedSessionFactoryImpl sessionFactory) {

            VersionedSessionDao dao = sessionDao;
            // A cache size of 0 or 1 uses the DAO unwrapped; 2 or more wraps it. For example, 500
            // builds a caching DAO given 500 as its size, sitting in front of the same underlying
            // DAO.
            if (properties.getCacheSize() > 1) {
                dao = new VersionedSessionDaoCachingImpl(sessionFactory, sessionDao, properties.getCacheSize());
            }
            VersionedSessionRepositoryImpl repository = new VersionedSessionRepositoryImpl(dao, sessionFactory);
            // The retry settings come straight from the properties, with no defaults or bounds
            // applied here.
            repository.setNumSaveAttempts(properties.getNumSaveAttempts());
            repository.setInitialRetryDelayMs(properties.getInitialRetryDelayMs());
            return repository;
        }
    }
}
