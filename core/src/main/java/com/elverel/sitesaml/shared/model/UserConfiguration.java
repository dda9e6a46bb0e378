/*
 * An immutable record of which login method one named user has on one site. It has no setters, so
 * Jackson builds it through the annotated constructor.
 */
package com.elverel.sitesaml.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * The login method of one user on one site, as exchanged through the user configuration API.
 */
public class UserConfiguration {

    /**
     * How a user logs in. Stored by name, so toString must stay equal to name().
     */
    public enum AuthenticationType {
        DEFAULT,
        SAML,
        OIDC,
        /**
         * Constants are stored and sent by name. Removing or renaming one breaks reading data
         * written with it, while adding one keeps old data readable.
         */
        TABID_WITH_MFA
    }

    private final UUID m_userId;
    private final String m_userName;
    private final UUID m_siteId;
    private final AuthenticationType m_authenticationType;

    /**
     * Jackson reads authenticationType by constant name, for example "SAML"; with default settings
     * an unknown name fails deserialization.
     */
    @JsonCreator
    public UserConfiguration(@JsonProperty("userId") UUID userId,
                             @JsonProperty("userName") String userName,
                             @JsonProperty("siteId") UUID siteId,
                             @JsonProperty("authenticationType") AuthenticationType authenticationType) {
        m_userId = userId;
        m_userName = userName;
        m_siteId = siteId;
        m_authenticationType = authenticationType;
    }

    public UUID getUserId() {
        return m_userId;
    }

    public String getUserName() {
        return m_userName;
    }

    public UUID getSiteId() {
        return m_siteId;
    }

    public AuthenticationType getAuthenticationType() {
        return m_authenticationType;
    }
}
