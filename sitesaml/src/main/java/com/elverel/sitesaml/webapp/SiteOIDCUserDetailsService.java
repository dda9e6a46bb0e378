/*
 * Turns a successful OpenID Connect login into the site's own user model. When an interactive
 * login finishes with an OIDC user, it builds site user details from the ID token claims and the
 * stored user record. It then puts an expiring token holding them into the security context and
 * announces a fresh success event. Failed user lookups are logged to the admin log but do not stop
 * the login.
 */
package com.elverel.sitesaml.webapp;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.util.Assert;

public class SiteOIDCUserDetailsService {

  /**
   * Uses the AdminLogger name so these warnings go to the shared admin log channel.
   */
  private static final Logger s_adminLog = LoggerFactory.getLogger(AdminLogger.class);

  private final Clock m_clock;
  private final ISiteSAMLUserDao m_userStorage;
  private final ApplicationEventPublisher m_applicationEventPublisher;

  public SiteOIDCUserDetailsService(Clock clock, ISiteSAMLUserDao userStorage, ApplicationEventPublisher applicationEventPublisher) {
    Assert.notNull(clock, "clock may not be null");
    Assert.notNull(userStorage, "userStorage may not be null");
    Assert.notNull(applicationEventPublisher, "applicationEventPublisher may not be null");
    this.m_clock = clock;
    this.m_userStorage = userStorage;
    this.m_applicationEventPublisher = applicationEventPublisher;
  }

  @EventListener
  public void onSuccessfulAuthentication(InteractiveAuthenticationSuccessEvent e) {
    // The event published below carries an ExpiringUsernameAuthenticationToken, so it fails this
    // check and the listener does not loop.
    if (!(e.getAuthentication() instanceof OAuth2AuthenticationToken)) return;
    if (!(e.getAuthentication().getPrincipal() instanceof OidcUser)) return;

    OAuth2AuthenticationToken authentication = (OAuth2AuthenticationToken)e.getAuthentication();
    OidcUser oidcUser = (OidcUser)authentication.getPrincipal();
    // The client registration id must be a UUID string. Otherwise UUID.fromString throws
    // IllegalArgumentException and the security context is left unchanged.
    UUID siteId = UUID.fromString(authentication.getAuthorizedClientRegistrationId());
    SiteSAMLUserDetails siteSAMLUserDetails = translatePrincipalToSiteSAMLUserDetails(oidcUser, siteId);
    // The new token expires at the OIDC user's expiry instant and keeps no credentials. A null
    // expiry would make it never expire by time.
    ExpiringUsernameAuthenticationToken newAuthentication = new ExpiringUsernameAuthenticationToken(oidcUser.getExpiresAt(), siteSAMLUserDetails, null, oidcUser.getAuthorities());
    SecurityContextHolder.getContext().setAuthentication(newAuthentication);
    this.m_applicationEventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(newAuthentication, this.getClass()));
  }

  private SiteSAMLUserDetails translatePrincipalToSiteSAMLUserDetails(OidcUser oidcUser, UUID siteId) {
    // Claims with null values are dropped and the rest become strings, since the map holds only
    // strings.
    Map<String, String> externalAttributes = oidcUser.getAttributes().entrySet().stream()
            .filter(entry -> entry.getValue() != null)
            .collect(Collectors.toMap(
                    entry -> entry.getKey(),
                    entry -> entry.getValue().toString()
            ));
    // Falls back to the email claim when preferred_username is absent.
    String userName = Optional.ofNullable(oidcUser.getPreferredUsername()).orElse(oidcUser.getEmail());
    TableauUserData tableauUserData = new TableauUserData(userName, getAuthUserId(userName, siteId), oidcUser.getGivenName(), oidcUser.getFamilyName(), oidcUser.getFullName());
    return new SiteSAMLUserDetails(getAuthenticatedBy(oidcUser),
            true,
            false,
            externalAttributes,
            siteId,
            UserConfiguration.AuthenticationType.OIDC,
            tableauUserData,
            false,
            m_clock.instant());
  }

  private String getAuthUserId(String email, UUID siteId) {
    SiteSAMLUser user = this.m_userStorage.getByUserNameAndSiteId(email, siteId);
    // A missing user, or one set up for another authentication type, yields a null auth user id
    // rather than an error.
    if (user == null || user.getAuthenticationType() != UserConfiguration.AuthenticationType.OIDC) {
      s_adminLog.warn("'" + email + "' is not a valid OpenID Connect user");
      return null;
    }
    return user.getAuthUserId();
  }

  /**
   * Creates an identifier for the authenticated identity from a hash of the issuer and the sorted audiences.
   */
  private String getAuthenticatedBy(OidcUser oidcUser) {
    // Issuer and audience bytes are fed in with no separator. Sorting the audiences makes the
    // result independent of their order, and the 64-byte SHA-512 digest becomes 128 hex
    // characters.
    MessageDigest digest = DigestUtils.getSha512Digest();

    digest.update(oidcUser.getIssuer().toString().getBytes(StandardCharsets.UTF_8));

    oidcUser.getAudience().stream().sorted()
            .forEachOrdered(aud -> digest.update(aud.getBytes(StandardCharsets.UTF_8)));

    return Hex.encodeHexString(digest.digest());
  }
}
