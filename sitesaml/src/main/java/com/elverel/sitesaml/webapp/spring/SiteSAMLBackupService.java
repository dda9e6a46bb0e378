/*
 * Exports, restores and wipes the stored SAML configurations, OIDC configurations and users as a
 * single JSON document. A Jackson mapper, configured once after injection, writes certificates and
 * private keys as PEM strings and IdP EntityDescriptors as XML strings, and reads them back the
 * same way. exportBackup gathers the full list from each of the three DAOs, plus the application
 * version, into one Backup object. importBackup parses that same shape and upserts each entry,
 * SAML first, then OIDC, then users. clear deletes every entry from the three DAOs in that same
 * order.
 */
package com.elverel.sitesaml.webapp.spring;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.service.ISiteSAMLBackupService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.PostConstruct;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Performs (backup and restore + wipe) of users and site configuration data
 */
@Component
public class SiteSAMLBackupService implements ISiteSAMLBackupService {

    private static final Logger log = LoggerFactory.getLogger(SiteSAMLBackupService.class);

    @Autowired
    private ISiteSAMLConfigurationDao m_samlDao;

    @Autowired
    private ISiteOIDCConfigurationDao m_oidcDao;

    @Autowired
    private ISiteSAMLUserDao m_userDao;

    @Autowired
    private SiteSAMLConfig m_config;

    @Autowired
    private EntityDescriptorMarshaller m_entityDescriptorMarshaller;

    /**
     * Not usable for backups until initializeObjectMapper has registered the custom module;
     * without it the certificate, key and EntityDescriptor fields would not map to plain strings.
     */
    private final ObjectMapper m_objectMapper = new ObjectMapper();

    /**
     * Runs after field injection, which matters because the EntityDescriptor serializer and
     * deserializer reach m_entityDescriptorMarshaller through the enclosing instance.
     */
    @PostConstruct
    void initializeObjectMapper() {
        SimpleModule jacksonModule = new SimpleModule();
        // One PemSerializer instance serves both certificates and private keys, because
        // CryptoUtils.toPem accepts any Object.
        jacksonModule.addSerializer(X509Certificate.class, new PemSerializer());
        jacksonModule.addSerializer(PrivateKey.class, new PemSerializer());
        jacksonModule.addSerializer(EntityDescriptor.class, new EntityDescriptorSerializer());
        jacksonModule.addDeserializer(X509Certificate.class, new X509CertificateDeserializer());
        jacksonModule.addDeserializer(PrivateKey.class, new PrivateKeyDeserializer());
        jacksonModule.addDeserializer(EntityDescriptor.class, new EntityDescriptorDeserializer());
        m_objectMapper.registerModule(jacksonModule);
    }

    /** A JSON serializer for certificates and private keys that simply writes their PEM representation */
    private static class PemSerializer extends JsonSerializer<Object> {
        @Override
        public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
                JsonProcessingException {
            jgen.writeString(CryptoUtils.toPem(value));
        }
    }

    /** A JSON deserializer for X509 certificates that assumes the string value is a PEM representation */
    private static class X509CertificateDeserializer extends JsonDeserializer<X509Certificate> {
        @Override
        public X509Certificate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
                JsonProcessingException {
            return CryptoUtils.readCertificateFromPem(jp.getValueAsString());
        }
    }

    /** A JSON deserializer for private keys that assumes the string value is a PEM representation */
    private static class PrivateKeyDeserializer extends JsonDeserializer<PrivateKey> {
        @Override
        public PrivateKey deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
                JsonProcessingException {
            // The PEM is parsed as a key pair and only the private half is kept; the public half
            // is dropped.
            return CryptoUtils.readKeyPairFromPem(jp.getValueAsString()).getPrivate();
        }
    }

    /** A JSON serializer for EntityDescriptor objects that simply writes their XML representation */
    private class EntityDescriptorSerializer extends JsonSerializer<EntityDescriptor> {
        @Override
        public void serialize(EntityDescriptor value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Declared as a non-static inner class so it can use the injected marshaller of the
            // enclosing service.
            jgen.writeString(m_entityDescriptorMarshaller.toXml(value));
        }
    }

    /** A JSON deserializer for EntityDescriptor objects that simply parses their XML representation */
    private class EntityDescriptorDeserializer extends JsonDeserializer<EntityDescriptor> {
        @Override
        public EntityDescriptor deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
                JsonProcessingException {
            return m_entityDescriptorMarshaller.fromXml(jp.getValueAsString());
        }
    }

    /** POJO to persist backup configuration and user data */
    private static class Backup {
        /**
         * These JSON keys fix the file format: renaming a field leaves files unchanged, but
         * changing a key stops older backups from loading into that field. The SAML list is stored
         * under "sites".
         */
        @JsonProperty("sites")
        private List<SiteSAMLConfiguration> m_samlConfigurations;
        @JsonProperty("oidcConfigurations")
        private List<SiteOIDCConfiguration> m_oidcConfigurations;
        @JsonProperty("users")
        private List<SiteSAMLUser> m_users;
        @JsonProperty("applicationVersion")
        private String m_version;
    }

    @Override
    public void exportBackup(OutputStream destination) throws Exception {
        Backup backup = new Backup();
        backup.m_samlConfigurations = m_samlDao.getAll();
        backup.m_oidcConfigurations = m_oidcDao.getAll();
        backup.m_users = m_userDao.getAll();
        // The version is stored only for information; importBackup logs it next to the running
        // version and applies no compatibility check.
        backup.m_version = m_config.getVersion();
        m_objectMapper.writeValue(destination, backup);
        log.info("Site and user data has been written to a backup file; application version {}", backup.m_version);
    }

    @Override
    public void importBackup(InputStream source) throws Exception {
        log.info("Restoring site and user data from a backup file...");
        // The file must contain all three lists, because the loops below iterate each one
        // directly.
        Backup backup = m_objectMapper.readValue(source, Backup.class);
        log.info("Backup file was read successfully; it was created by application version {} and the current version is {}", backup.m_version, m_config.getVersion());

        // Writes happen one entry at a time; if a write throws, the exception leaves importBackup
        // and entries already written stay in place.
        for (SiteSAMLConfiguration samlConfiguration : backup.m_samlConfigurations) {
            m_samlDao.createOrUpdate(samlConfiguration);
        }
        for (SiteOIDCConfiguration oidcConfiguration : backup.m_oidcConfigurations) {
            m_oidcDao.createOrUpdate(oidcConfiguration);
        }
        for (SiteSAMLUser user : backup.m_users) {
            m_userDao.createOrUpdate(user);
        }
        log.info("Site and user data contained in the backup file has been loaded successfully");
    }

    @Override
    public void clear() {
        // Entries are deleted one by one by id from the list fetched at the start of each loop,
        // not by a bulk delete.
        for (SiteSAMLConfiguration samlConfiguration : m_samlDao.getAll()) {
            m_samlDao.delete(samlConfiguration.getId());
        }
        for (SiteOIDCConfiguration oidcConfiguration : m_oidcDao.getAll()) {
            m_oidcDao.delete(oidcConfiguration.getId());
        }
        for (SiteSAMLUser user : m_userDao.getAll()) {
            m_userDao.delete(user.getId());
        }
        log.info("Site and user data has been wiped");
    }

}
