/*
 * Under the jdbc profile, backs every storage DAO with a relational database reached through one
 * pooled DataSource and a shared JdbcTemplate. Connection settings are bound from jdbc.*
 * properties into a refreshable config bean, and the DataSource is built from that bean. The URL
 * is optionally extended with TLS parameters, and the schema is migrated with Flyway at startup
 * when storage initialization is enabled. All DAOs then take the JdbcTemplate, and the session DAO
 * also receives the optional metrics histograms.
 */
package com.elverel.sitesaml.webapp.spring.config;

import com.codahale.metrics.Histogram;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCLoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCSiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCSiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCSiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.jdbc.JdbcConnectionConfig;
import com.elverel.sitesaml.core.storage.dao.jdbc.SiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.jdbc.JDBCSessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@Profile("jdbc")
public class JdbcContext {
    
    /**
     * Starts with '?', so the configured URL must not already carry query parameters. verify-full
     * checks the server certificate against a trusted CA and the host name against it.
     */
    private static final String POSTGRES_SQL_URL_SSL_PARAMETER = "?ssl=true&sslmode=verify-full&sslfactory=org.postgresql.ssl.DefaultJavaSSLFactory&";

    /**
     * Null unless a sessionSizeHistogram bean exists, since this dependency and the version
     * histogram below are both optional.
     */
    @Autowired(required = false)
    @Qualifier("sessionSizeHistogram")
    Histogram m_sessionSizeHistogram;

    @Autowired(required = false)
    @Qualifier("sessionVersionHistogram")
    Histogram m_sessionVersionHistogram;
    
    /**
     * Refresh scope lets a context refresh rebind jdbc.* values into a new instance. Unknown
     * jdbc.* keys are ignored instead of failing the bind.
     */
    @Bean
    @RefreshScope
    @ConfigurationProperties(prefix = "jdbc", ignoreUnknownFields = true) 
    public JdbcConnectionConfig jdbcConnectionConfig() {
        return new JdbcConnectionConfig();
    }

    @Bean
    public ISiteSAMLConfigurationDao jdbcSiteSAMLConfigurationDao(
            JdbcTemplate jdbcTemplate, 
            EntityDescriptorMarshaller marshaller) {
        return new SiteSAMLConfigurationDao(jdbcTemplate, marshaller);
    }

    @Bean
    public ISiteOIDCConfigurationDao jdbcSiteOIDCConfigurationDao(
            JdbcTemplate jdbcTemplate) {
        return new JDBCSiteOIDCConfigurationDao(jdbcTemplate);
    }

    @Bean
    public ISiteSAMLUserDao jdbcSiteSAMLUserDao(
            JdbcTemplate jdbcTemplate) {
        return new JDBCSiteSAMLUserDao(jdbcTemplate);
    }

    @Bean
    public ILoginTokenDao jdbcLoginTokenDao(
            JdbcTemplate jdbcTemplate) {
        return new JDBCLoginTokenDao(jdbcTemplate);
    }

    @Bean
    public ISiteSAMLEventDao jdbcSiteSAMLEventDao(
            JdbcTemplate jdbcTemplate) {
        return new JDBCSiteSAMLEventDao(jdbcTemplate);
    }

    @Bean
    public IEntityDescriptorDao jdbcEntityDescriptorDao(
            JdbcTemplate jdbcTemplate,
            EntityDescriptorMarshaller marshaller) {
        return new JDBCEntityDescriptorDao(jdbcTemplate, marshaller);
    }

    /**
     * Each histogram is attached only when its optional bean was found, so the DAO is never given
     * null.
     */
    @Bean
    public ISessionDao jdbcSessionDao(
            VersionedSessionFactory<?> factory, 
            JdbcTemplate jdbcTemplate) {
        JDBCSessionDao dao = new JDBCSessionDao(factory, jdbcTemplate);
        if (null != m_sessionSizeHistogram) {
            dao.setSizeHistogram(m_sessionSizeHistogram);
        }
        if (null != m_sessionVersionHistogram) {
            dao.setVersionHistogram(m_sessionVersionHistogram);
        }
        return dao;
    }

    @Bean
    public IHealthCheckDao jdbcHealthCheckDao(
            JdbcTemplate jdbcTemplate) {
        return new JDBCHealthCheckDao(jdbcTemplate);
    }

    /**
     * The true argument makes the template initialize its exception translator lazily, on first
     * use rather than at construction.
     */
    @Bean
    public JdbcTemplate jdbcTemplate(final DataSource ds) throws ClassNotFoundException, SQLException {
        return new JdbcTemplate(ds, true);
    }
    
    /**
     * Refresh scope pairs with the refreshable connection config, so a refresh builds a new pool
     * from the current URL and credentials.
     */
    @Bean
    @RefreshScope
    public DataSource jdbcDataSource(SiteSAMLConfig config, JdbcConnectionConfig jdbcConnectionConfig) {
        String jdbcConnUrl = jdbcConnectionConfig.getUrl();
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(jdbcConnectionConfig.getDriver());
        if(jdbcConnectionConfig.getSslEnabled()){
            jdbcConnUrl += POSTGRES_SQL_URL_SSL_PARAMETER;
        }
        ds.setUrl(jdbcConnUrl);
        ds.setUsername(jdbcConnectionConfig.getUsername());
        ds.setPassword(jdbcConnectionConfig.getPassword());
        // Each statement commits on its own unless a caller manages the transaction.
        ds.setDefaultAutoCommit(true);

        // Migration runs against the pool before it is returned, so every bean that receives this
        // DataSource sees the migrated schema. Without the flag, the schema is left as found.
        if (config.getInitializeStorageOnStartup()) {
            // Applies pending schema migrations
            Flyway flyway = Flyway.configure().dataSource(ds).load();
            flyway.migrate();
        }
        return ds;
    }
}
