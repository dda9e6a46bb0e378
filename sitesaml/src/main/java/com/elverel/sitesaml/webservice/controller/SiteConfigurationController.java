package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.SAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.model.EntityDescriptorValidationResult;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.SiteConfiguration;
import com.elverel.sitesaml.shared.model.UserConfiguration.AuthenticationType;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;
import com.elverel.sitesaml.webapp.service.ISiteOIDCConfigurationService;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;
import com.elverel.sitesaml.webapp.spring.SiteSAMLConfigurationConverter;
import com.elverel.sitesaml.webapp.spring.SiteSAMLEntityDescriptorValidator;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;

import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Private API for per-site SAML settings. Every state change writes a line to the admin log
 * through ADMIN_LOG.
 */
@RestController
public class SiteConfigurationController
{
    @Autowired
    public SiteConfigurationController(
            SiteSAMLEntityDescriptorValidator entityDescriptorValidator,
            ISiteOIDCConfigurationService oidcConfigurationService,
            ISiteSAMLConfigurationService samlConfigurationService,
            ISessionDao sessionDao,
            SiteSAMLConfigurationConverter configurationConverter,
            SiteSAMLConfig config)
    {
        m_entityDescriptorValidator = entityDescriptorValidator;
        m_oidcConfigurationService = oidcConfigurationService;
        m_samlConfigurationService = samlConfigurationService;
        m_sessionDao = sessionDao;
        m_configurationConverter = configurationConverter;
        m_config = config;
    }

    /**
     * Get SAML configuration for the given Tableau site.
     * It wouldn't create a SAML configuration if the siteId is not mapped to an existing config.
     *
     * @param siteId The ID of the Tableau site to configure
     * @return The SAML configuration for the site
     */
    @RequestMapping(value = "/private/api/siteConfiguration", method = RequestMethod.GET)
    public ResponseEntity<SiteConfiguration> getSiteConfiguration(@RequestParam UUID siteId)
    {
        // This lookup never creates a configuration. An unknown site gets 404 here, unlike the
        // POST variant below.
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getById(siteId);
        if (configuration == null)
        {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return ResponseEntity.ok(m_configurationConverter.convertToSharedModel(configuration));
    }

    /**
     * Get or create SAML configuration for the given Tableau site.
     *
     * @param siteId The ID of the Tableau site to configure
     * @return The SAML configuration for the site. If a configuration does not exist,
     *         creates one and returns it
     */
    @RequestMapping(value = "/private/api/siteConfiguration", method = RequestMethod.POST)
    public SiteConfiguration getOrCreateSiteConfiguration(@RequestParam UUID siteId)
    {
        // The call creates a configuration when none exists, so repeated calls for one site return
        // the same configuration.
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getOrCreateById(siteId);
        return m_configurationConverter.convertToSharedModel(configuration);
    }

    @RequestMapping(value = "/private/api/siteConfiguration", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void deleteSAMLConfiguration(@RequestParam UUID siteId)
    {
        m_samlConfigurationService.delete(siteId);
        // Logged only after the delete returns without throwing.
        ADMIN_LOG.info("SAML configuration deleted");
    }

    /**
     * Validate an entity descriptor to see if it would be accepted if configured for SiteSAML.
     *
     * @param siteId The site ID to be associated with SiteSAML
     * @param entityDescriptor The entity descriptor to validate
     * @return The result of this validation
     */
    @RequestMapping(value = "/private/api/validateEntityDescriptor", method = RequestMethod.POST)
    public EntityDescriptorValidationResult validateEntityDescriptor(
            @RequestParam(value = "siteId", required = false) UUID siteId,
            @RequestBody String entityDescriptor)
    {
        // this works with either a new or existing site ID
        SiteSAMLConfiguration site = siteId == null ? null : m_samlConfigurationService.getById(siteId);
        // The site is null when no siteId is given or the siteId has no configuration. The service
        // then decides the generation without a stored site.
        SAMLSupportGeneration gen = m_samlConfigurationService.getGeneration(site);
        return m_entityDescriptorValidator.computeEntityDescriptorValidationResult(
                    entityDescriptor,
                    gen);
    }

    /**
     * Upload an entity descriptor for SiteSAML configuration.
     *
     * @param siteId The ID of the Tableau site to configure
     * @param entityDescriptor XML file of the IDP metadata
     * @return The SAML configuration for the site
     */
    @RequestMapping(value = "/private/api/configureIdP", method = RequestMethod.POST)
    public SiteConfiguration configureIdentityProvider(
        @RequestParam("siteId") UUID siteId,
        @RequestParam("entityDescriptor") String entityDescriptor)
    {
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getOrCreateById(siteId);
        configuration = m_samlConfigurationService.updateEntityDescriptor(configuration, entityDescriptor);
        // Sessions for the site are dropped after the descriptor changes. Logins made under the
        // previous IdP metadata then do not outlive the change.
        m_sessionDao.deleteBySiteId(siteId);
        // The full metadata XML goes into the admin log, not just a summary.
        ADMIN_LOG.info("Uploaded SAML IdP entity descriptor. Identity provider (IdP) metadata file:\n" + entityDescriptor);
        return m_configurationConverter.convertToSharedModel(configuration);
    }

    /**
     * Query parameter is the site id of the server.
     * Action remaps attributes from the SAML assertion to the on-premise User model.
     *
     * @param siteId The ID of the Tableau site to configure
     * @param attributeMapping SiteAttributeMapping contains record of on-premise user attributes to SAML assertion attributes
     * @return The remapped SAML fields
     */
    @RequestMapping(value = "/private/api/setSiteAttributeMapping", method = RequestMethod.POST)
    public SiteAttributeMapping setSiteAttributeMapping(
            @RequestParam("siteId") UUID siteId,
            @RequestBody SiteAttributeMapping attributeMapping)
    {
        // As with configureIdP, an unknown site gets a new configuration here instead of a 404.
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getOrCreateById(siteId);
        configuration = m_samlConfigurationService.updateAttributeMapping(configuration, attributeMapping);
        ADMIN_LOG.info(
            "Defined attribute mapping (formatted as localAttribute=remoteAttribute):\n"
            + attributeMapping.asMap());
        // This returns the mapping held by the updated configuration, not the request body.
        return configuration.getAttributeMapping();
    }

    /**
     * Clear SiteSAML configuration for the site
     *
     * @param siteId The ID of the Tableau site to configure
     * @return The empty SAML configuration of the given site
     */
    @RequestMapping(value = "/private/api/clearIdP", method = RequestMethod.POST)
    public SiteConfiguration removeIdentityProvider(
            @RequestParam("siteId") UUID siteId)
    {
        // Clearing an unknown site creates an empty configuration for it rather than failing.
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getOrCreateById(siteId);
        configuration = m_samlConfigurationService.removeEntityDescriptor(configuration);
        // Existing sessions are removed for the same reason as when a descriptor is uploaded.
        m_sessionDao.deleteBySiteId(siteId);
        ADMIN_LOG.info("SAML IdP metadata for site removed");
        return m_configurationConverter.convertToSharedModel(configuration);
    }

    /**
     * Enable or disable SiteSAML for the site
     *
     * @param siteId The ID of the Tableau site to configure
     * @param enabled SiteSAML will be enabled if equals true
     * @return The SiteSAML state of the given site
     */
    @RequestMapping(value = "/private/api/setEnabled", method = RequestMethod.POST)
    public SiteConfiguration setSAMLEnabled(
        @RequestParam("siteId") UUID siteId,
        @RequestParam("enabled") boolean enabled)
    {
        // Toggling requires an existing configuration. A missing site throws
        // ResourceNotFoundException instead of creating one.
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getById(siteId);
        if (configuration == null)
        {
            throw new ResourceNotFoundException("Site not found.");
        }
        configuration = m_samlConfigurationService.updateEnabled(configuration, enabled);
        if (enabled)
        {
            ADMIN_LOG.info("SAML authentication enabled for site");
        }
        else
        {
            ADMIN_LOG.info("SAML authentication disabled for site");
        }
        return m_configurationConverter.convertToSharedModel(configuration);
    }


    /**
     * Sets the desired authentication type for embedded views.
     *
     * @param siteId The ID of the Tableau site to configure
     * @param authenticationTypeString the authentication type name, or empty to leave it to the user's choice
     * @return The full SiteConfiguration of the given site
     */
    @RequestMapping(value = "/private/api/setAuthenticationTypeForEmbedded", method = RequestMethod.POST)
    public SiteConfiguration setAuthenticationTypeForEmbedded(
        @RequestParam("siteId") UUID siteId,
        @RequestBody(required = false) String authenticationTypeString)
    {
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getById(siteId);
        if (configuration == null)
        {
            throw new ResourceNotFoundException("Site not found.");
        }

        // Parse param to a valid auth type or null
        AuthenticationType authenticationType;
        // A JSON string body keeps its surrounding double quotes, so they are stripped first.
        String authenticationTypeName = StringUtils.replace(authenticationTypeString, "\"", "");
        // A missing or empty body, or an empty JSON string, means "user's choice" and is stored as null.
        if (StringUtils.isEmpty(authenticationTypeName))
        {
            authenticationType = null;
        }
        else
        {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not an enum constant.
            authenticationType = AuthenticationType.valueOf(authenticationTypeName);
        }
        configuration = m_samlConfigurationService.setAuthenticationTypeForEmbedded(configuration,
            authenticationType);
        ADMIN_LOG.info("Authentication type for embedded views set to " +
            (authenticationType == null ? "<user's choice>" : authenticationType));
        return m_configurationConverter.convertToSharedModel(configuration);
    }

    /**
     * Specify where to use in-line frame to authenticate embedded views
     *
     * @param siteId The ID of the Tableau site to configure
     * @param allowEmbeddedAuth whether or not to allow authentication for reports shown in an
     *        in-line frame
     * @return The full SiteConfiguration of the given site
     */
    @RequestMapping(value = "/private/api/setAllowEmbeddedAuthentication", method = RequestMethod.POST)
    public SiteConfiguration setAllowEmbeddedAuthentication(
        @RequestParam("siteId") UUID siteId,
        @RequestBody boolean allowEmbeddedAuth)
    {
        SiteSAMLConfiguration configuration = m_samlConfigurationService.getById(siteId);
        if (configuration == null)
        {
            throw new ResourceNotFoundException("Site not found.");
        }
        // The body is a bare JSON boolean, so "true" or "false".
        configuration = m_samlConfigurationService.setAllowEmbeddedAuthenticationForEmbedded(configuration,
            allowEmbeddedAuth);
        if (allowEmbeddedAuth)
        {
            ADMIN_LOG.info("Embedded views will use the in-line frame for authentication");
        }
        else
        {
            ADMIN_LOG.info("Embedded views will use a popup window for authentication");
        }
        return m_configurationConverter.convertToSharedModel(configuration);
    }

    /**
     * Copy the site configuration from one site to another.
     * The site has to already exist in storage.
     * The target site will be created if not in storage.
     *
     * @param sourceSiteId Source site id.
     * @param targetSiteId Target site id.
     * @return URI new site URI. The client application can use it to retrieve resource.
     */
    @RequestMapping(value = "/private/api/siteConfiguration/copy", method = RequestMethod.POST)
    public ResponseEntity<Void> copy(
            @RequestParam("sourceSiteId") UUID sourceSiteId,
            @RequestParam("targetSiteId") UUID targetSiteId)
    {
        // OIDC is copied first, and a missing OIDC configuration is ignored. The SAML copy is not
        // guarded, so its exceptions reach the caller. When the SAML copy fails, the OIDC copy has
        // already been made.
        try
        {
            m_oidcConfigurationService.copy(sourceSiteId, targetSiteId);
        }
        catch (ResourceNotFoundException e)
        {
            // no-op OIDC might not be in use
        }

        m_samlConfigurationService.copy(sourceSiteId, targetSiteId);
        // 201 with the URI of the target site's configuration.
        return ResponseEntity.created(getSiteUri(targetSiteId)).build();
    }

    /**
     * Move the site SAML configuration from one site to another.
     * The configuration for the target site will be updated with the source configuration.
     * The source configuration will be destroyed.
     *
     * @param sourceSiteId Source site id.
     * @param targetSiteId Target site id.
     * @return URI of the target site
     */
    @RequestMapping(value = "/private/api/siteConfiguration/move", method = RequestMethod.POST)
    public ResponseEntity<Void> moveSAMLConfiguration(
            @RequestParam("sourceSiteId") UUID sourceSiteId,
            @RequestParam("targetSiteId") UUID targetSiteId)
    {
        try
        {
            // A missing configuration yields 204 with no Location. A completed move yields 301
            // pointing at the target site.
            m_samlConfigurationService.move(sourceSiteId, targetSiteId);
        }
        catch (ResourceNotFoundException e)
        {
            return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
        }

        return ResponseEntity
                .status(HttpStatus.MOVED_PERMANENTLY)
                .location(getSiteUri(targetSiteId))
                .build();
    }

    private URI getSiteUri(UUID targetSiteId)
    {
        // The UUID's string form uses only hex digits and hyphens, so it is appended without
        // encoding.
        return URI.create(
                m_config.getExternalUrl().toString() +
                "/private/api/siteConfiguration" +
                "?siteId=" + targetSiteId);
    }

    /**
     * Messages go to the logger named after AdminLogger rather than this class. That is what
     * separates admin log lines from ordinary logging.
     */
    private static final Logger ADMIN_LOG = LoggerFactory.getLogger(AdminLogger.class);

    private final SiteSAMLEntityDescriptorValidator m_entityDescriptorValidator;
    private final ISiteOIDCConfigurationService m_oidcConfigurationService;
    private final ISiteSAMLConfigurationService m_samlConfigurationService;
    private final SiteSAMLConfigurationConverter m_configurationConverter;
    private final ISessionDao m_sessionDao;
    private final SiteSAMLConfig m_config;
}
