/*
 * Describes a user of a site: an assigned UUID, the site's UUID, a user name, an optional id from
 * the authentication source and the authentication type. Jackson builds instances through the
 * annotated constructor, which enforces the required fields. After construction only the id and
 * user name can change, and all five fields take part in equality and hashing.
 */
package com.elverel.sitesaml.core.storage.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.Objects;
import java.util.UUID;

import org.springframework.util.Assert;

public final class SiteSAMLUser implements Identifiable<UUID> {

    private UUID m_id;
    private final UUID m_siteId;
    private String m_userName;
    private final String m_authUserId;
    private final UserConfiguration.AuthenticationType m_authenticationType;

    /**
     * Throws IllegalArgumentException for a null id, siteId or authenticationType and for a null
     * or empty userName. authUserId may be null.
     */
    @JsonCreator
    public SiteSAMLUser(@JsonProperty("id") final UUID id,
                        @JsonProperty("siteId") final UUID siteId,
                        @JsonProperty("userName") final String userName,
                        @JsonProperty("authUserId") final String authUserId,
                        @JsonProperty("authenticationType") final UserConfiguration.AuthenticationType authenticationType) {
        // Mandatory
        Assert.notNull(id, "Missing id");
        Assert.notNull(siteId, "Missing siteId");
        Assert.notNull(authenticationType, "Missing authenticationType");
        Assert.hasLength(userName, "Missing userName");

        m_id = id;
        m_siteId = siteId;
        m_userName = userName;
        m_authUserId = authUserId;
        m_authenticationType = authenticationType;
    }

    /**
     * The UUID assigned to this user, which is distinct from the user name or the authUserId value.
     */
    @Override
    public UUID getId() {
        return m_id;
    }

    /**
     * Skips the constructor's checks, so a null id is stored as given. Because id feeds hashCode,
     * changing it while the user is held in a hash-based set or used as a map key makes that entry
     * unreachable by lookup.
     */
    public void setId(UUID id) {
        m_id = id;
    }

    public UUID getSiteId() {
        return m_siteId;
    }

    public String getUserName() {
        return m_userName;
    }

    /**
     * Like setId, this accepts null or empty names and changes equality and hash for any
     * collection already holding this user.
     */
    public void setUserName(String userName) {
        m_userName = userName;
    }

    public String getAuthUserId() {
        return m_authUserId;
    }

    public UserConfiguration.AuthenticationType getAuthenticationType() {
        return m_authenticationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteSAMLUser that = (SiteSAMLUser) o;
        return Objects.equals(m_id, that.m_id) && Objects.equals(m_siteId, that.m_siteId) && Objects.equals(m_userName, that.m_userName) && Objects.equals(m_authUserId, that.m_authUserId) && Objects.equals(m_authenticationType, that.m_authenticationType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_siteId, m_userName, m_authUserId, m_authenticationType);
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append("[id=").append(m_id).append(", siteId=").append(m_siteId).append(", userName=").append(m_userName).append(", authUserId=").append(m_authUserId).append(", authenticationType=").append(m_authenticationType).append("]").toString();
    }
}
