/*
 * Authentication provider that refuses to re-authenticate a previously built site user. It either
 * passes the request on or fails it, and never returns a successful result.
 */
package com.elverel.sitesaml.webapp;

import com.elverel.sitesaml.webapp.exception.SiteSAMLAuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class ReauthAuthenticationProvider implements AuthenticationProvider {
  private static final Logger log = LoggerFactory.getLogger(ReauthAuthenticationProvider.class);

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    Object principal = authentication.getPrincipal();

    // Returning null lets the provider manager try the next provider for any other principal.
    if (!(principal instanceof SiteSAMLUserDetails)) {
      return null;
    }

    SiteSAMLUserDetails siteSAMLUserDetails = (SiteSAMLUserDetails) principal;
    log.info("Previously authenticated user {} needs to be re-authenticated", siteSAMLUserDetails);

    // The exception carries the user's site id and authentication type.
    throw new SiteSAMLAuthenticationException("Re-authentication is required", siteSAMLUserDetails.getSiteId(), siteSAMLUserDetails.getAuthenticationType());
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Accepts every token type, so the principal check in authenticate does the real selection.
    return true;
  }
}
