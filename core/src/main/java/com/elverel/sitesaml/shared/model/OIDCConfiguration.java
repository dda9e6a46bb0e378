/*
 * An immutable view of a site's OIDC switch, provider alias, domain and embedded-login flag. It
 * has no setters, so Jackson builds it through the annotated constructor, and the getters only
 * read what was passed in.
 */
package com.elverel.sitesaml.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A site's OpenID Connect settings as the OIDC configuration API takes and returns them.
 * testLoginUri is filled in for responses only.
 */
public class OIDCConfiguration {

    private final boolean m_enabled;
    private final String m_testLoginUri;
    private final String m_knownProviderAlias;
    /**
     * Free text; nothing here checks it as a host name.
     */
    private final String m_salesforceDomain;
    private final boolean m_allowEmbeddedAuthentication;

    /**
     * By Jackson's defaults, a missing boolean arrives as false and a missing string as null. A
     * request body that leaves out enabled therefore turns OIDC off.
     */
    @JsonCreator
    public OIDCConfiguration(@JsonProperty("enabled") boolean enabled,
                             @JsonProperty("testLoginUri") String testLoginUri,
                             @JsonProperty("knownProviderAlias") String knownProviderAlias,
                             @JsonProperty("salesforceDomain") String salesforceDomain,
                             @JsonProperty("allowEmbeddedAuthentication") boolean allowEmbeddedAuthentication) {
        m_enabled = enabled;
        m_testLoginUri = testLoginUri;
        m_knownProviderAlias = knownProviderAlias;
        m_salesforceDomain = salesforceDomain;
        m_allowEmbeddedAuthentication = allowEmbeddedAuthentication;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getTestLoginUri() {
        return m_testLoginUri;
    }

    public String getKnownProviderAlias() {
        return m_knownProviderAlias;
    }

    public String getSalesforceDomain() {
        return m_salesforceDomain;
    }

    public boolean isAllowEmbeddedAuthentication() {
        return m_allowEmbeddedAuthentication;
    }
}
