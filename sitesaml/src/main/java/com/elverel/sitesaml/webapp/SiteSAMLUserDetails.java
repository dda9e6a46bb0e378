package com.elverel.sitesaml.webapp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.Assert;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SiteSAMLUserDetails implements UserDetails {
  private static final long serialVersionUID = 6329914816699762735L;
  private final String m_authenticatedBy;
  private final boolean m_isSingleLogoutSupported;
  private final boolean m_isAuthenticatedByDefaultIdentityProvider;
  private final Map<String, String> m_externalAttributes;
  private final UUID m_siteId;
  private final UserConfiguration.AuthenticationType m_authenticationType;
  /**
   * Not a constructor argument. It is set only through setTargetSiteId, which Jackson also uses
   * when deserializing.
   */
  private UUID m_targetSiteId;
  private final TableauUserData m_tableauUserData;
  private final boolean m_isSupportUserMfaSuccess;
  /**
   * Starts at Instant.MIN in every instance, including deserialized ones, and changes only through
   * grantMfaAuthority.
   */
  private Instant  m_mfaAuthorityExpiration; 
  private final Instant m_authenticationInstant;

  @JsonCreator
  public SiteSAMLUserDetails(@JsonProperty("authenticatedBy") String authenticatedBy,
                             @JsonProperty("isSingleLogoutSupported") boolean isSingleLogoutSupported,
                             @JsonProperty("isAuthenticatedByDefaultIdentityProvider") boolean isAuthenticatedByDefaultIdentityProvider,
                             @JsonProperty("externalAttributes") Map<String, String> externalAttributes,
                             @JsonProperty("siteId") UUID siteId,
                             @JsonProperty("authenticationType") UserConfiguration.AuthenticationType authenticationType,
                             @JsonProperty("tableauUserData") TableauUserData tableauUserData,
                             @JsonProperty("isSupportUserMfaSuccess") boolean isSupportUserMfaSuccess,
                             @JsonProperty("authenticationInstant") Instant authenticationInstant) {
    Assert.hasText(authenticatedBy, "authenticatedBy must not be blank");
    Assert.notNull(externalAttributes, "externalAttributes must not be null");
    Assert.notNull(authenticationType, "authenticationType must not be null");
    Assert.notNull(tableauUserData, "tableauUserData must not be null");

    m_authenticatedBy = authenticatedBy;
    m_isSingleLogoutSupported = isSingleLogoutSupported;
    m_isAuthenticatedByDefaultIdentityProvider = isAuthenticatedByDefaultIdentityProvider;
    m_externalAttributes = externalAttributes;
    m_siteId = siteId;
    m_authenticationType = authenticationType;
    m_tableauUserData = tableauUserData;
    m_isSupportUserMfaSuccess = isSupportUserMfaSuccess;
    // No MFA authority until grantMfaAuthority is called, because Instant.MIN is never after now.
    m_mfaAuthorityExpiration = Instant.MIN;
    // A missing instant, for example absent from the JSON, becomes the time this object is
    // created.
    m_authenticationInstant = authenticationInstant == null ? Instant.now() : authenticationInstant;
  }

  /**
   * @see UserDetails#getAuthorities()
   *
   * Note: the only authority is MFA_VERIFIED, granted to TABID_WITH_MFA users while the MFA authority has not expired
   */
  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    // The check is strictly after now, so an expiration equal to the current instant already
    // counts as expired.
    if (m_authenticationType == UserConfiguration.AuthenticationType.TABID_WITH_MFA && m_mfaAuthorityExpiration.isAfter(Instant.now())) {
      return Collections.singletonList(new SimpleGrantedAuthority("MFA_VERIFIED"));
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * @see UserDetails#getPassword()
   *
   * Note: SAML does not use a password, so this is always null
   */
  @Override
  public String getPassword() {
    return null;
  }

  /**
   * @see UserDetails#getUsername()
   *
   * Note: this is the user's email address
   */
  @Override
  public String getUsername() {
    return getTableauUserData().getEmail();
  }

  /**
   * @see UserDetails#isAccountNonExpired()
   */
  @Override
  public boolean isAccountNonExpired() {
    return true;
  }

  /**
   * @see UserDetails#isAccountNonLocked()
   */
  @Override
  public boolean isAccountNonLocked() {
    return true;
  }

  /**
   * @see UserDetails#isCredentialsNonExpired()
   */
  @Override
  public boolean isCredentialsNonExpired() {
    return true;
  }

  /**
   * @see UserDetails#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    return true;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // The output includes the user's email, display name and site ID taken from
    // getTableauAttributes.
    return String.format("%s: [%s]", getClass().getSimpleName(), getTableauAttributes());
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses the same five fields as equals. Site ID, authentication type, target site, MFA state
    // and authentication instant are ignored, so objects differing only there compare equal.
    return Objects.hash(m_authenticatedBy, m_isSingleLogoutSupported, m_isAuthenticatedByDefaultIdentityProvider,
        m_externalAttributes, m_tableauUserData);
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final SiteSAMLUserDetails other = (SiteSAMLUserDetails) obj;

    return
        Objects.equals(m_authenticatedBy, other.m_authenticatedBy) &&
            Objects.equals(m_isSingleLogoutSupported, other.m_isSingleLogoutSupported) &&
            Objects.equals(m_isAuthenticatedByDefaultIdentityProvider, other.m_isAuthenticatedByDefaultIdentityProvider) &&
            Objects.equals(m_externalAttributes, other.m_externalAttributes) &&
            Objects.equals(m_tableauUserData, other.m_tableauUserData);
  }

  /**
   * Returns Tableau-compatible attributes derived from the user information.
   *
   * @return Tableau-compatible attributes derived from the user information
   */
  public Map<String, List<String>> getTableauAttributes() {
    // Each value is a one-element list. A null siteId becomes the string "null" through
    // String.valueOf.
    final Map<String, List<String>> ret = new HashMap<>();
    ret.put("username", Arrays.asList(m_tableauUserData.getUserName()));
    ret.put("displayName", Arrays.asList(m_tableauUserData.getDisplayName()));
    ret.put("email", Arrays.asList(m_tableauUserData.getEmail()));
    ret.put("authenticatedBy", Arrays.asList(m_authenticatedBy));
    ret.put("isAuthenticatedByDefaultIdentityProvider", Arrays.asList(Boolean.toString(m_isAuthenticatedByDefaultIdentityProvider)));
    ret.put("isSingleLogoutSupported", Arrays.asList(Boolean.toString(m_isSingleLogoutSupported)));
    ret.put("siteId", Arrays.asList(String.valueOf(m_siteId)));

    // "uid" and "targetSiteId" are added only when present, so consumers must treat both keys as
    // optional.
    if (m_tableauUserData.getAuthUserId().isPresent())
      ret.put("uid", Arrays.asList(m_tableauUserData.getAuthUserId().get()));

    if (m_targetSiteId != null) {
      ret.put("targetSiteId", Arrays.asList(m_targetSiteId.toString()));
    }

    // The outer map is unmodifiable. The inner lists come from Arrays.asList and are fixed-size.
    return Collections.unmodifiableMap(ret);
  }

  /**
   * Returns external attributes derived from the user information.
   *
   * @return External attributes derived from the user information
   */
  @JsonProperty("externalAttributes")
  public Map<String, String> getExternalAttributes() {
    return m_externalAttributes;
  }

  /**
   * @return The specific id of the site to which the user is being logged into
   */
  @JsonProperty("siteId")
  public UUID getSiteId() {
    return m_siteId;
  }

  /**
   * @return The authentication type of the user
   */
  @JsonProperty("authenticationType")
  public UserConfiguration.AuthenticationType getAuthenticationType() {
    return m_authenticationType;
  }

  /**
   * @see TableauUserData#getUserName()
   */
  public String getUserName() {
    return m_tableauUserData.getUserName();
  }

  /**
   * @see TableauUserData#getEmail()
   */
  public String getEmail() {
    return m_tableauUserData.getEmail();
  }

  /**
   * @return True if this login session supports SLO.
   */
  @JsonProperty("isSingleLogoutSupported")
  public boolean isSingleLogoutSupported() {
    return m_isSingleLogoutSupported;
  }

  /**
   * @return True if MFA succeeded for the support user
   */
  @JsonProperty("isSupportUserMfaSuccess")
  public boolean isSupportUserMfaSuccess() {
    return m_isSupportUserMfaSuccess;
  }

  /**
   * Gets an identifier that identifies the entity that authenticated the end user.
   */
  @JsonProperty("authenticatedBy")
  public String getAuthenticatedBy() {
    return m_authenticatedBy;
  }

  /**
   * Returns true if the user was authenticated by the default site's IdP, and false otherwise.
   */
  @JsonProperty("isAuthenticatedByDefaultIdentityProvider")
  public boolean isAuthenticatedForDefaultSite() {
    return m_isAuthenticatedByDefaultIdentityProvider;
  }

  /**
   * @see TableauUserData#getFirstName()
   */
  public Optional<String> getFirstName() {
    return m_tableauUserData.getFirstName();
  }

  /**
   * @see TableauUserData#getLastName()
   */
  public Optional<String> getLastName() {
    return m_tableauUserData.getLastName();
  }

  /**
   * @see TableauUserData#getFullName()
   */
  public Optional<String> getFullName() {
    return m_tableauUserData.getFullName();
  }

  /**
   * @return The {@link TableauUserData} representing the end user
   */
  @JsonProperty("tableauUserData")
  public TableauUserData getTableauUserData() {
    return m_tableauUserData;
  }

  @JsonProperty("targetSiteId")
  public UUID getTargetSiteId() {
    return m_targetSiteId;
  }
  
  @JsonProperty("targetSiteId")
  public void setTargetSiteId(final UUID targetSiteId) {
  m_targetSiteId = targetSiteId;
  }

  /**
   * Grants the MFA authority until the given time.
   * @param expiration The time until the authority will expire.
   */
  public void grantMfaAuthority(Instant expiration) {
    m_mfaAuthorityExpiration = expiration;
  }
  
  @JsonProperty("authenticationInstant")
  public Instant getAuthenticationInstant() {
    return m_authenticationInstant;
  }
}
