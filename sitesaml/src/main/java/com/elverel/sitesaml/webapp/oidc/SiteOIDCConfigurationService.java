/*
 * Serves per-site OIDC settings kept through the DAO and turns them into Spring Security client
 * registrations on demand. findByRegistrationId reads the registration id as a site UUID and loads
 * that site's settings. The settings must be enabled and must name a provider alias that is a key
 * of the templates built from Spring's OAuth2 client properties. The matching template is then
 * copied with the site id as registration id and one fixed redirect URI. For the Salesforce alias,
 * the authorization host may be swapped for a per-site domain, which validate checks before
 * createOrUpdate stores it.
 */
package com.elverel.sitesaml.webapp.oidc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.controller.exception.ResourceConflictException;
import com.elverel.sitesaml.webapp.controller.exception.ResourceNotFoundException;
import com.elverel.sitesaml.webapp.service.ISiteOIDCConfigurationService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientPropertiesRegistrationAdapter;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.web.util.UriComponentsBuilder;

public class SiteOIDCConfigurationService implements ISiteOIDCConfigurationService, ClientRegistrationRepository {
    /**
     * Matches a whole string of one label of letters, digits or hyphens followed by
     * ".my.salesforce.com": "acme-1.my.salesforce.com" passes, while "a.b.my.salesforce.com" fails
     * because the label may not contain dots.
     */
    private static Pattern PREAPPROVED_SALESFORCE_DOMAINS = Pattern.compile("^[a-zA-Z0-9-]+[.]my[.]salesforce[.]com$");

    private final Logger m_log = LoggerFactory.getLogger(getClass());
    private final ISiteOIDCConfigurationDao m_storage;
    /**
     * Keyed by the registration ids from Spring's OAuth2 client properties; these keys are the
     * provider aliases a site may choose, and lookup by alias is an exact map match.
     */
    private final Map<String, ClientRegistration> m_clientRegistrationTemplates;

    private final String m_redirectUriTemplate;
    private final ObjectMapper m_discoveryDocumentObjectMapper;

    public SiteOIDCConfigurationService(
            final ISiteOIDCConfigurationDao storage,
            final SiteSAMLConfig config,
            final OAuth2ClientProperties springOauthClientConfig) {
        m_storage = storage;
        // Every site gets the same redirect URI, the external URL plus "/public/oidc/login"; sites
        // are told apart by registration id, not by this path.
        m_redirectUriTemplate = config.getExternalUrl() + "/public/oidc/login";
        m_clientRegistrationTemplates = OAuth2ClientPropertiesRegistrationAdapter.getClientRegistrations(springOauthClientConfig);

        m_discoveryDocumentObjectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so fields not mapped on the target type do not fail
        // deserialization.
        m_discoveryDocumentObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public ClientRegistration findByRegistrationId(String registrationId) {
        if (registrationId == null) {
            throw new BadRequestException("registrationId is null");
        }

        UUID siteId;
        try {
            // The registration id is the site's UUID, so anything that is not a UUID is a bad
            // request rather than an unknown site.
            siteId = UUID.fromString(registrationId);
        } catch (final IllegalArgumentException ex) {
            throw new BadRequestException("Unable to parse registrationId as UUID");
        }

        // Throws ResourceNotFoundException when the site has no stored settings.
        final SiteOIDCConfiguration configuration = safeGetById(siteId);
        if (!configuration.isEnabled()) {
            throw new DisabledException("OIDC is not configured for this site (not enabled)");
        }

        // A null alias and an alias with no template both end in the same DisabledException.
        final ClientRegistration template = Optional.ofNullable(configuration.getKnownProviderAlias())
                .map(m_clientRegistrationTemplates::get)
                .orElseThrow(() -> new DisabledException("OIDC is not configured for this site (configured knownProviderAlias is not supported)"));

        final ClientRegistration.Builder builder;
        // The alias is compared ignoring case here, but the template lookup above needs the exact
        // key.
        if ("Salesforce".equalsIgnoreCase(configuration.getKnownProviderAlias())) {
            builder = getSalesforceBuilder(template, configuration.getSalesforceDomain());
        } else {
            builder = ClientRegistration.withClientRegistration(template);
        }

        // The registration id is overwritten with the site UUID so the built registration is tied
        // to this site and not to the template's id.
        return builder
                .registrationId(siteId.toString())
                .redirectUriTemplate(m_redirectUriTemplate)
                .build();
    }

    /**
     * Only the authorization URI is rewritten; the token and other endpoints keep the template's
     * host.
     */
    private ClientRegistration.Builder getSalesforceBuilder(final ClientRegistration genericSalesforceRegistration, final String salesforceDomain) {
        final ClientRegistration.Builder builder = ClientRegistration.withClientRegistration(genericSalesforceRegistration);

        // Use the authorization endpoint from the custom domain, if one is configured.
        if (salesforceDomain != null) {
            m_log.info("Using custom Salesforce domain '{}' for authorization endpoint", salesforceDomain);
            builder.authorizationUri(replaceHost(genericSalesforceRegistration.getProviderDetails().getAuthorizationUri(), salesforceDomain));
        }

        return builder;
    }

    private static String replaceHost(final String url, final String host) {
        // Scheme, port, path and query are kept; fromHttpUrl throws IllegalArgumentException if
        // the URL is not http or https.
        return UriComponentsBuilder.fromHttpUrl(url).host(host).toUriString();
    }

    /**
     * Mutates its argument: an empty domain becomes null. A non-empty domain must match the
     * pattern and resolve through a blocking DNS lookup, or IllegalArgumentException is thrown and
     * nothing is stored.
     */
    private void validate(final SiteOIDCConfiguration configuration) {
        final String salesforceDomain = configuration.getSalesforceDomain();
        if (salesforceDomain != null) {
            if (salesforceDomain.isEmpty()) {
                // An empty domain is treated as unset.
                configuration.setSalesforceDomain(null);
            } else {
                if (!PREAPPROVED_SALESFORCE_DOMAINS.matcher(salesforceDomain).matches()) {
                    throw new IllegalArgumentException("Salesforce domain is not pre-approved: " + salesforceDomain);
                }

                try {
                    // The address is discarded; only whether the name resolves matters.
                    InetAddress.getByName(salesforceDomain);
                } catch (final UnknownHostException e) {
                    throw new IllegalArgumentException("Salesforce domain is not resolvable: " + salesforceDomain);
                }
            }
        }
    }

    @Override
    public List<String> getKnownProviderAliases() {
        // Returns a new list of the template keys in alphabetical order.
        return m_clientRegistrationTemplates.keySet().stream().sorted().collect(Collectors.toList());
    }

    @Override
    public void createOrUpdate(SiteOIDCConfiguration configuration) {
        validate(configuration);
        m_storage.createOrUpdate(configuration);
    }

    @Override
    public SiteOIDCConfiguration getById(UUID siteId) {
        return m_storage.getById(siteId);
    }

    @Override
    public SiteOIDCConfiguration getOrCreateById(UUID siteId) {
        SiteOIDCConfiguration configuration = m_storage.getById(siteId);

        if (configuration == null) {
            // The default is disabled, with no alias, no domain and embedded authentication off;
            // it goes through createOrUpdate, so validate runs and accepts the null domain.
            configuration = new SiteOIDCConfiguration(siteId, false, null, null, false);
            createOrUpdate(configuration);
        }

        return configuration;
    }

    @Override
    public SiteOIDCConfiguration setAllowEmbeddedAuthenticationForEmbedded(
            SiteOIDCConfiguration configuration, boolean allow) {

        // Stores through the DAO directly and returns the same mutated instance.
        configuration.setAllowEmbeddedAuthentication(allow);
        m_storage.createOrUpdate(configuration);

        return configuration;
    }

    @Override
    public void delete(UUID siteId) {
        m_storage.delete(siteId);
    }

    @Override
    public void copy(UUID siteId, UUID targetSiteId) {
        // The target is checked before the source, so a missing source with an existing target
        // reports a conflict, not "not found".
        if (null != m_storage.getById(targetSiteId)) {
            throw new ResourceConflictException("Target site already exists");
        }

        final SiteOIDCConfiguration sourceSite = safeGetById(siteId);
        // A field-by-field copy under the new site id; the source domain is carried over as
        // stored.
        final SiteOIDCConfiguration targetSite = new SiteOIDCConfiguration(targetSiteId, sourceSite.isEnabled(),
                sourceSite.getKnownProviderAlias(), sourceSite.getSalesforceDomain(), sourceSite.isAllowEmbeddedAuthentication());

        m_storage.createOrUpdate(targetSite);
    }

    @Override
    public void move(UUID siteId, UUID targetSiteId) {
        // The copy is stored before the source is deleted; if copy throws, the source stays.
        copy(siteId, targetSiteId);
        m_storage.delete(siteId);
    }

    /**
     * Returns a non-null configuration or throws ResourceNotFoundException.
     */
    private SiteOIDCConfiguration safeGetById(UUID siteId) {
        final SiteOIDCConfiguration configuration = getById(siteId);
        if (configuration == null) {
            throw new ResourceNotFoundException("OIDC is not configured for site " + siteId);
        }
        return configuration;
    }
}
