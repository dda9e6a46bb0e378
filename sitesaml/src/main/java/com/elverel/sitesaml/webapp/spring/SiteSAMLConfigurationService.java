/*
 * Manages per-site SAML configurations on top of a storage DAO. It reads them, creates defaults
 * with a fresh key pair and a self-signed certificate, applies single-field updates, and copies or
 * moves records between site IDs. Each update method mutates the configuration it is given,
 * persists it through createOrUpdate and returns that same object. Reads through getById compute
 * and store a missing IdP metadata validation result. getGeneration picks the SAML support
 * generation for a site; when the config flag was set at construction, it overrides that
 * generation's algorithm settings and minimum key lengths with config values.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.core.BasicSAMLSupportGeneration;
import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;
import com.elverel.sitesaml.core.SAMLSupportAlgorithmConfiguration;
import com.elverel.sitesaml.core.SAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.SiteSAMLException;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.controller.exception.ResourceConflictException;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;
import com.elverel.sitesaml.webapp.util.SAMLSupportAlgorithmConfigurationBuilder;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteSAMLConfigurationService implements ISiteSAMLConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(SiteSAMLConfigurationService.class);

    private final ISiteSAMLConfigurationDao m_siteStorage;
    private final EntityDescriptorMarshaller m_entityDescriptorMarshaller;
    private final SiteSAMLEntityDescriptorValidator m_entityDescriptorValidator;
    private final SiteSAMLConfig m_config;
    // This doesn't matter unless we're supposed to be using config keys (if not, it's never read)
    private final Optional<SAMLSupportAlgorithmConfiguration> m_samlSupportAlgorithmConfigurationFromConfig;

    @Autowired
    public SiteSAMLConfigurationService(
            ISiteSAMLConfigurationDao siteStorage,
            EntityDescriptorMarshaller entityDescriptorMarshaller,
            SiteSAMLEntityDescriptorValidator entityDescriptorValidator,
            SiteSAMLConfig config) {
        m_siteStorage = siteStorage;
        m_entityDescriptorMarshaller = entityDescriptorMarshaller;
        m_entityDescriptorValidator = entityDescriptorValidator;
        m_config = config;

        // The flag is read only once, here, so this instance keeps the choice made at construction
        // for every later getGeneration call.
        if (config.getUseConfigKeysForSAMLSupportGeneration()) {
            // The blocklisted digest algorithms are turned into one algorithm configuration up
            // front, and getGeneration reuses it for every site.
            m_samlSupportAlgorithmConfigurationFromConfig = Optional.of(SAMLSupportAlgorithmConfigurationBuilder
                    .fromBlocklistedDigestAlgorithms(config.getBlocklistedDigestAlgorithms()));
        } else {
            m_samlSupportAlgorithmConfigurationFromConfig = Optional.empty();
        }
    }

    @Override
    public SiteSAMLConfiguration getById(UUID siteId) {
        // Storage can return null for an unknown site; normalization ignores null, so callers such
        // as getOrCreateById and the context provider see null and handle it themselves.
        SiteSAMLConfiguration siteSAMLConfiguration = m_siteStorage.getById(siteId);
        // Normalizing can write to storage, so a plain read may also persist a newly computed
        // validation result.
        normalizeSiteSAMLConfiguration(siteSAMLConfiguration);
        return siteSAMLConfiguration;
    }
    
    /**
     * Ensure that all values are filled appropriately for API consumers to get a consistent experience
     * @param configuration
     */
    private void normalizeSiteSAMLConfiguration(SiteSAMLConfiguration configuration) {
        if (configuration == null) return;

        // Runs only when IdP metadata exists but has no result. Storing the computed result means
        // later reads skip the validation.
        if (configuration.getEntityDescriptorValidationResult() == null &&
            configuration.getRemoteIdPEntityDescriptor() != null)  {
            // If we have IdP metadata, it should have a validation result. If we don't, compute and store it.
            configuration.setEntityDescriptorValidationResult(m_entityDescriptorValidator.computeEntityDescriptorValidationResult(configuration.getRemoteIdPEntityDescriptor(), getGeneration(configuration)));
            // The result is computed with the site's effective generation from getGeneration, the
            // same way updateEntityDescriptor computes it.
            m_siteStorage.createOrUpdate(configuration);
        }
    }

    @Override
    public SiteSAMLConfiguration getOrCreateById(UUID siteId) {
        // Goes through getById rather than storage directly, so an existing record is normalized
        // before being returned.
        SiteSAMLConfiguration siteSAMLConfiguration = getById(siteId);
        if (siteSAMLConfiguration != null) return siteSAMLConfiguration;

        // The default is persisted at once, so a second call for the same site finds and returns
        // the stored record instead of generating new keys.
        siteSAMLConfiguration = makeDefaultConfiguration(siteId);
        m_siteStorage.createOrUpdate(siteSAMLConfiguration);
        return siteSAMLConfiguration;
    }

    @Override
    public List<SiteSAMLConfiguration> getAll() {
        return m_siteStorage.getAll();
    }

    @Override
    public void delete(UUID siteId) {
        m_siteStorage.delete(siteId);
    }

    /**
     * A new site starts disabled, with no IdP descriptor, no validation result, an empty attribute
     * mapping, a random authentication domain ID, no embedded authentication type, embedded
     * authentication not allowed, and the config's generation for new sites.
     */
    private SiteSAMLConfiguration makeDefaultConfiguration(UUID siteId) {
        log.info("Making new SiteSAMLConfiguration for site {}", siteId);

        KeyPair keyPair = CryptoUtils.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();

        X509Certificate spCertificate;
        try {
            // The site ID string is passed to the certificate generator alongside the new key
            // pair.
            spCertificate = CryptoUtils.generateSelfSignedCertificate(keyPair, siteId.toString());
        } catch (InvalidKeyException e) {
            // The checked InvalidKeyException is wrapped in SiteSAMLException, so callers of
            // getOrCreateById don't declare it.
            throw new SiteSAMLException("Error generating private key or certificate", e);
        }

        // No idp entity descriptor or validation result starts out by default so leave it as null

        EntityDescriptor idpEntity = null;

        SiteAttributeMapping attributeMapping = new SiteAttributeMapping();

        // No entity descriptor validation result starts out by default

        EntityDescriptorValidationResult validationResult = null;

        // Constructor order: site ID, IdP descriptor, mapping, certificate, key, enabled=false,
        // validation result, domain ID, embedded auth type (null), allow embedded auth (false),
        // generation.
        return new SiteSAMLConfiguration(siteId, idpEntity, attributeMapping, spCertificate, privateKey, false, validationResult, generateAuthenticationDomainId(), null, false /* allow embedded auth */, m_config.getLocalSPSAMLSupportGenerationForNewSites());
    }

    /**
     * Every call returns a new random UUID string, so each newly created site gets its own
     * authentication domain ID.
     */
    static String generateAuthenticationDomainId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public SiteSAMLConfiguration updateEntityDescriptor(SiteSAMLConfiguration configuration, String entityDescriptor) {
        // Parsing runs before any field is set, so if fromXml throws, the configuration is left
        // unchanged and nothing is stored.
        EntityDescriptor descriptor = m_entityDescriptorMarshaller.fromXml(entityDescriptor);
        configuration.setRemoteIdPEntityDescriptor(descriptor);

        // Validation uses the site's effective generation, so it checks the descriptor against the
        // algorithms and key lengths this site actually applies.
        EntityDescriptorValidationResult validationResult = m_entityDescriptorValidator.computeEntityDescriptorValidationResult(descriptor, getGeneration(configuration));
        configuration.setEntityDescriptorValidationResult(validationResult);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public SiteSAMLConfiguration updateAttributeMapping(SiteSAMLConfiguration configuration, SiteAttributeMapping attributeMapping) {
        configuration.setAttributeMapping(attributeMapping);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public SiteSAMLConfiguration removeEntityDescriptor(SiteSAMLConfiguration configuration) {
        // Descriptor and validation result are cleared together. This keeps the rule that a result
        // exists only alongside a descriptor, and normalization relies on that pairing.
        configuration.setRemoteIdPEntityDescriptor(null);
        configuration.setEntityDescriptorValidationResult(null);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public SiteSAMLConfiguration updateEnabled(SiteSAMLConfiguration configuration, boolean enabled) {
        configuration.setEnabled(enabled);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public SiteSAMLConfiguration setAuthenticationTypeForEmbedded(SiteSAMLConfiguration configuration, UserConfiguration.AuthenticationType authenticationType) {
        configuration.setAuthenticationTypeForEmbedded(authenticationType);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public SiteSAMLConfiguration setAllowEmbeddedAuthenticationForEmbedded(SiteSAMLConfiguration configuration, boolean allow) {
        configuration.setAllowEmbeddedAuthentication(allow);

        m_siteStorage.createOrUpdate(configuration);
        return configuration;
    }

    @Override
    public void copy(UUID sourceSiteId, UUID targetSiteId) {
        // The target is checked first: an existing target causes a conflict even when the source
        // is missing too.
        if (null != m_siteStorage.getById(targetSiteId)) {
            throw new ResourceConflictException("Target site already exists");
        }
        // Raw storage read without normalization, so a missing validation result is copied as
        // null.
        SiteSAMLConfiguration sourceSite = m_siteStorage.getById(sourceSiteId);
        if (null == sourceSite) {
            throw new ResourceNotFoundException("Source site doesn't exist");
        }
        
        // Source values go straight into the new record, so the target shares the source's
        // certificate, private key, authentication domain ID and enabled state.
        SiteSAMLConfiguration targetSite = new SiteSAMLConfiguration(targetSiteId,
                sourceSite.getRemoteIdPEntityDescriptor(),
                sourceSite.getAttributeMapping(),
                sourceSite.getLocalSPCertificate(),
                sourceSite.getLocalSPPrivateKey(),
                sourceSite.isEnabled(),
                sourceSite.getEntityDescriptorValidationResult(),
                sourceSite.getAuthenticationDomainId(),
                sourceSite.getAuthenticationTypeForEmbedded(),
                sourceSite.isAllowEmbeddedAuthentication(),
                sourceSite.getGeneration());
                
        m_siteStorage.createOrUpdate(targetSite);
    }

    @Override
    public void move(UUID sourceSiteId, UUID targetSiteId) {
        // Copy runs before delete: if copy throws (target exists or source missing), the source is
        // not deleted. Between the two steps, both records exist.
        copy(sourceSiteId, targetSiteId);
        m_siteStorage.delete(sourceSiteId);
    }

    // If there's a site, use its SAMLSupportGeneration; if not, use the default for new sites from the config.
    //
    // If the flag to use config values for SAMLSupportAlgorithmConfiguration is set, use the algorithm configuration
    // and minimum key lengths from the config rather than the defaults of the SAMLSupportGeneration.
    @Override
    public SAMLSupportGeneration getGeneration(SiteSAMLConfiguration site) {
        // A null site falls back to the configured generation for new sites, so callers can ask
        // before a site exists.
        PredefinedSAMLSupportGeneration generation = site == null ? m_config.getLocalSPSAMLSupportGenerationForNewSites() : site.getGeneration();
        // With the override active, the result is a new BasicSAMLSupportGeneration. It keeps the
        // legacy endpoint and entity-ID flags of the chosen generation but takes key lengths and
        // algorithms from config.
        if (m_samlSupportAlgorithmConfigurationFromConfig.isPresent()) {
            return new BasicSAMLSupportGeneration(generation.isUsingLegacyEndpoints(),
                    generation.isUsingLegacyEntityId(),
                    m_config.getMinimumRSAKeyLength(),
                    m_config.getMinimumECCKeyLength(),
                    m_samlSupportAlgorithmConfigurationFromConfig.get());
        }
        return generation;
    }
}
