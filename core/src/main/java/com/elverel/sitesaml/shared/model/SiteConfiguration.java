/*
 * An immutable response object that joins the local SP's entity ID, assertion consumer location,
 * certificate link and test-login link with a site's stored IdP settings. It also carries the
 * attribute mapping, the last validation result and the embedded-login settings. The
 * twelve-argument constructor sets every field once, and the getters return them unchanged. No
 * value is derived or checked here.
 */
package com.elverel.sitesaml.shared.model;

import java.util.List;

/**
 * A site's SAML configuration as the configuration API returns it: the local SP's endpoints plus
 * the stored IdP settings.
 */
public class SiteConfiguration {

    private final String m_spEntityId;
    private final String m_acsLocation;
    private final String m_spCertificateUrl;
    private final String m_testLoginUrl;
    private final String m_idpSingleSignOnUrl;
    /**
     * Whether SAML login is switched on for the site.
     */
    private final boolean m_enabled;
    /**
     * Held by reference. SiteAttributeMapping has setters, so a later change to the passed object
     * shows through this getter.
     */
    private final SiteAttributeMapping m_attributeMapping;
    /**
     * Also held by reference, and its message list is live, so this response can change after
     * construction.
     */
    private final EntityDescriptorValidationResult m_entityDescriptorValidationResult;
    private final String m_authenticationDomainId;
    private final UserConfiguration.AuthenticationType m_authenticationTypeForEmbedded;
    /**
     * Kept apart from authenticationTypeForEmbedded; the two are independent values here.
     */
    private final boolean m_allowEmbeddedAuthentication;
    /**
     * Assigned without copying, so a caller that changes the list afterward changes this object
     * too.
     */
    private final List<String> m_idpCertificates;

    /**
     * idpSingleSignOnUrl, the validation result and the embedded authentication type may be null;
     * idpCertificates holds Base64 DER certificates.
     */
    public SiteConfiguration(String spEntityId,
                             String acsLocation,
                             String spCertificateUrl,
                             String testLoginUrl,
                             String idpSingleSignOnUrl,
                             boolean enabled,
                             SiteAttributeMapping attributeMapping,
                             EntityDescriptorValidationResult entityDescriptorValidationResult,
                             String authenticationDomainId,
                             UserConfiguration.AuthenticationType authenticationTypeForEmbedded,
                             boolean allowEmbeddedAuthentication,
                             List<String> idpCertificates) {
        // Arguments are stored strictly in order. Several adjacent String parameters, such as
        // acsLocation and spCertificateUrl, compile even when swapped, so callers must match
        // positions with care.
        m_spEntityId = spEntityId;
        m_acsLocation = acsLocation;
        m_spCertificateUrl = spCertificateUrl;
        m_testLoginUrl = testLoginUrl;
        m_idpSingleSignOnUrl = idpSingleSignOnUrl;
        m_enabled = enabled;
        m_attributeMapping = attributeMapping;
        m_entityDescriptorValidationResult = entityDescriptorValidationResult;
        m_authenticationDomainId = authenticationDomainId;
        m_authenticationTypeForEmbedded = authenticationTypeForEmbedded;
        m_allowEmbeddedAuthentication = allowEmbeddedAuthentication;
        m_idpCertificates = idpCertificates;
    }

    public String getSpEntityId() {
        return m_spEntityId;
    }

    public String getAcsLocation() {
        return m_acsLocation;
    }

    public String getSpCertificateUrl() {
        return m_spCertificateUrl;
    }

    public String getTestLoginUrl() {
        return m_testLoginUrl;
    }

    public String getIdpSingleSignOnUrl() {
        return m_idpSingleSignOnUrl;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public SiteAttributeMapping getAttributeMapping() {
        return m_attributeMapping;
    }

    public EntityDescriptorValidationResult getEntityDescriptorValidationResult() {
        return m_entityDescriptorValidationResult;
    }

    public String getAuthenticationDomainId() {
        return m_authenticationDomainId;
    }

    public UserConfiguration.AuthenticationType getAuthenticationTypeForEmbedded() {
        return m_authenticationTypeForEmbedded;
    }

    public boolean isAllowEmbeddedAuthentication() {
        return m_allowEmbeddedAuthentication;
    }

    public List<String> getIdpCertificates() {
        return m_idpCertificates;
    }
}
