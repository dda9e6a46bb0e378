/*
 * Under the inmemory profile, supplies in-memory implementations of the same eight storage DAO
 * interfaces that the dynamodb and jdbc profiles back with databases. None of these beans takes
 * connection settings or other properties. Only the session DAO needs a collaborator, the
 * versioned session factory. Since exactly one profile's context defines these interfaces, other
 * beans can inject them by interface type without knowing which storage is active.
 */
package com.elverel.sitesaml.webapp.spring.config;

import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemoryEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemoryHealthCheckDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemoryLoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemorySiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemorySiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemorySiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.inmemory.InMemorySiteSAMLUserDao;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.sitesaml.webapp.storage.dao.inmemory.InMemorySessionDao;
import com.elverel.spring.session.VersionedSessionFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("inmemory")
public class InMemoryContext {

    @Bean
    public ISiteSAMLConfigurationDao inmemorySiteSAMLConfigurationDao() {
        return new InMemorySiteSAMLConfigurationDao();
    }

    @Bean
    public ISiteSAMLUserDao inmemorySiteSAMLUserDao() {
        return new InMemorySiteSAMLUserDao();
    }

    @Bean
    public ILoginTokenDao inmemoryLoginTokenDao() {
        return new InMemoryLoginTokenDao();
    }

    @Bean
    public ISiteSAMLEventDao inmemorySiteSAMLEventDao() {
        return new InMemorySiteSAMLEventDao();
    }

    @Bean
    public ISessionDao inmemorySessionDao(VersionedSessionFactory<?> factory) {
        return new InMemorySessionDao(factory);
    }
    
    @Bean
    public IHealthCheckDao inmemoryHealthCheckDao() {
        return new InMemoryHealthCheckDao();
    }
    
    /**
     * Bean names differ from profile to profile, so inject these DAOs by interface type rather
     * than by bean name.
     */
    @Bean
    public ISiteOIDCConfigurationDao inmemorySiteSAMLOIDCConfigurationDao() {
        return new InMemorySiteOIDCConfigurationDao();
    }

    @Bean
    public IEntityDescriptorDao inmemoryEntityDescriptorDao() {
        return new InMemoryEntityDescriptorDao();
    }

}
