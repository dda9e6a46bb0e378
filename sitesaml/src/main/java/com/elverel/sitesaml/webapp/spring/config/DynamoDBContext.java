/*
 * Under the dynamodb profile, wires every storage DAO to DynamoDB through two separate
 * connections: one for core data and one for sessions. Each connection is configured from its own
 * block of dynamodb.* properties. The property holder supplies one connection factory per side,
 * and each factory builds a client bean and then a mapper bean from that client. The DAOs take the
 * mapper of their side, while the health-check DAO gets both raw clients paired with their table
 * names. Optional session metrics histograms are attached to the session DAO when such beans
 * exist.
 */
package com.elverel.sitesaml.webapp.spring.config;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.codahale.metrics.Histogram;
import com.google.common.collect.ImmutableMap;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DdbSiteSamlUserRow;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBConnectionFactory;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBLoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBSiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBSiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBSiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DynamoDBSiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.dynamodb.DynamoDBSessionDao;
import com.elverel.spring.session.impl.DynamoDBSessionRow;
import com.elverel.spring.session.impl.VersionedSessionFactoryImpl;

import java.time.Clock;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Configuration
@Profile("dynamodb")
public class DynamoDBContext {

    /**
     * Binds dynamodb.sessions and dynamodb.core to the two connection factories. Both must be set,
     * because the client, mapper and health-check beans call methods on them without null checks.
     */
    @Validated 
    @Component
    @ConfigurationProperties(prefix = "dynamodb")
    public static class DynamoDBConfig {

        private DynamoDBConnectionFactory m_sessions;
        private DynamoDBConnectionFactory m_core;
        
        public DynamoDBConnectionFactory getSessions() {
            return m_sessions;
        }
        public void setSessions(DynamoDBConnectionFactory sessions) {
            m_sessions = sessions;
        }
        public DynamoDBConnectionFactory getCore() {
            return m_core;
        }
        public void setCore(DynamoDBConnectionFactory core) {
            m_core = core;
        }
        
    }
    
    /**
     * Left null when no bean named sessionSizeHistogram exists, because required is false; the
     * session DAO bean checks for that before using it.
     */
    @Autowired(required = false)
    @Qualifier("sessionSizeHistogram")
    Histogram m_sessionSizeHistogram;

    @Autowired(required = false)
    @Qualifier("sessionVersionHistogram")
    Histogram m_sessionVersionHistogram;

    /**
     * There are two DynamoDBMapper beans and no qualifier here, so the parameter name
     * dynamoDBMapper_sessions is what matches the sessions mapper by bean name. Renaming the
     * parameter changes or breaks the injection.
     */
    @Bean
    public ISessionDao dynamoDBSessionDao(
            VersionedSessionFactoryImpl factory, 
            DynamoDBMapper dynamoDBMapper_sessions) {
    
        DynamoDBSessionDao dao = new DynamoDBSessionDao(dynamoDBMapper_sessions, factory);
        // The setters are skipped when the optional histogram beans are absent, so the DAO is
        // never handed null.
        if (null != m_sessionSizeHistogram) {
            dao.setSizeHistogram(m_sessionSizeHistogram);
        }
        if (null != m_sessionVersionHistogram) {
            dao.setVersionHistogram(m_sessionVersionHistogram);
        }
        return dao;
    }

    /**
     * Like the other core DAOs, takes the core mapper by matching the parameter name
     * dynamoDBMapper_core to that bean's name.
     */
    @Bean
    public IEntityDescriptorDao dynamoDBEntityDescriptorDao(
            EntityDescriptorMarshaller marshaller,
            DynamoDBMapper dynamoDBMapper_core) {
        return new DynamoDBEntityDescriptorDao(dynamoDBMapper_core, marshaller);
    }

    @Bean
    public IHealthCheckDao dynamoDBHealthCheckDao(
            DynamoDBConfig dynamoDBConfig,
            @Qualifier("amazonDynamoDB_core") AmazonDynamoDB amazonDynamoDB_core,
            @Qualifier("amazonDynamoDB_sessions") AmazonDynamoDB amazonDynamoDB_sessions) {
        // Maps each client to the table it should reach, so the health check can probe core and
        // session storage separately. ImmutableMap.of rejects duplicate keys, so the two clients
        // must not be equal objects.
        return new DynamoDBHealthCheckDao(
                ImmutableMap.of(
                        amazonDynamoDB_core, dynamoDBConfig.getCore().getTableName(),
                        amazonDynamoDB_sessions, dynamoDBConfig.getSessions().getTableName()));
    }

    @Bean
    public ILoginTokenDao dynamoDBLoginTokenDao(
            Clock clock,
            DynamoDBMapper dynamoDBMapper_core) {
        return new DynamoDBLoginTokenDao(dynamoDBMapper_core, clock);
    }

    @Bean
    public ISiteOIDCConfigurationDao dynamoDBSiteOIDCConfigurationDao(
            DynamoDBMapper dynamoDBMapper_core) {
        return new DynamoDBSiteOIDCConfigurationDao(dynamoDBMapper_core);
    }

    @Bean
    public ISiteSAMLConfigurationDao dynamoDBSiteSAMLConfigurationDao(
            EntityDescriptorMarshaller marshaller,
            DynamoDBMapper dynamoDBMapper_core) {
        return new DynamoDBSiteSAMLConfigurationDao(dynamoDBMapper_core, marshaller);
    }
    
    @Bean
    public ISiteSAMLEventDao dynamoDBSiteSAMLEventDao(
            DynamoDBMapper dynamoDBMapper_core,
            SiteSAMLConfig config) {
        // The retention is configured in hours and converted here. For example, 48 becomes
        // Duration.ofHours(48), two days, which is the age handed to the event DAO.
        return new DynamoDBSiteSAMLEventDao(dynamoDBMapper_core, Duration.ofHours(config.getPurgeAdminLogsOlderThanHours()));
    }

    @Bean
    public ISiteSAMLUserDao dynamoDBSiteSAMLUserDao(
            DynamoDBMapper dynamoDBMapper_core) {
        return new DynamoDBSiteSAMLUserDao(dynamoDBMapper_core);
    }

    /**
     * Named so the qualifiers elsewhere can tell it apart from the sessions client, since both
     * beans share the AmazonDynamoDB type.
     */
    @Bean(name = "amazonDynamoDB_core")
    public AmazonDynamoDB amazonDynamoDB_core(
            DynamoDBConfig dynamoDBConfig) {
        return dynamoDBConfig.getCore().createAmazonDynamoDB();    
    }
    
    @Bean(name = "amazonDynamoDB_sessions")
    public AmazonDynamoDB amazonDynamoDB_sessions(
            DynamoDBConfig dynamoDBConfig) {
        return dynamoDBConfig.getSessions().createAmazonDynamoDB();    
    }
    
    /**
     * Builds the core mapper from the core client. DdbSiteSamlUserRow is the row class used if the
     * core table is set up at startup.
     */
    @Bean(name = "dynamoDBMapper_core")
    public DynamoDBMapper dynamoDBMapper_core(
            @Qualifier("amazonDynamoDB_core") AmazonDynamoDB amazonDynamoDB_core,
            DynamoDBConfig dynamoDBConfig,
            SiteSAMLConfig siteSAMLConfig) {
        return getDynamoDBMapper(amazonDynamoDB_core, dynamoDBConfig.getCore(), siteSAMLConfig, DdbSiteSamlUserRow.class);
    }
    
    /**
     * Same construction over the sessions client, with DynamoDBSessionRow as the row class for
     * table setup.
     */
    @Bean(name = "dynamoDBMapper_sessions")
    public DynamoDBMapper dynamoDBMapper_sessions(
            @Qualifier("amazonDynamoDB_sessions") AmazonDynamoDB amazonDynamoDB_sessions,
            DynamoDBConfig dynamoDBConfig,
            SiteSAMLConfig siteSAMLConfig) {
        return getDynamoDBMapper(amazonDynamoDB_sessions, dynamoDBConfig.getSessions(), siteSAMLConfig, DynamoDBSessionRow.class);
    }
    
    /**
     * Shared by both mapper beans. It creates the mapper from the connection's settings, then has
     * the connection set up the table for the given row class only when storage initialization on
     * startup is enabled. This happens before the mapper is returned, so it runs before any DAO
     * receives the mapper. With the flag off, no table setup happens here.
     */
    private DynamoDBMapper getDynamoDBMapper(AmazonDynamoDB amazonDynamoDB, DynamoDBConnectionFactory dynamoDBConnection, SiteSAMLConfig siteSAMLConfig, Class<?> rowClass) {
        DynamoDBMapper mapper = dynamoDBConnection.createDynamoDBMapper(amazonDynamoDB);
        if (siteSAMLConfig.getInitializeStorageOnStartup()) {
            dynamoDBConnection.initializeTable(amazonDynamoDB, mapper, rowClass);    
        }
        return mapper;
    }
}
