/*
 * Authentication token that stops reporting itself authenticated once an optional expiry instant
 * has passed. Otherwise it defers to the standard username-password token.
 */
package com.elverel.sitesaml.webapp;

import java.time.Instant;
import java.util.Collection;

import org.joda.time.DateTime;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class ExpiringUsernameAuthenticationToken extends UsernamePasswordAuthenticationToken {

  private static final long serialVersionUID = 1L;

  /**
   * Null means the token never expires by time.
   */
  private final Instant expiry;

  public ExpiringUsernameAuthenticationToken(Object principal, Object credentials) {
    super(principal, credentials);
    // The two-argument parent constructor leaves the token unauthenticated, so the missing expiry
    // changes nothing there.
    expiry = null;
  }

  public ExpiringUsernameAuthenticationToken(Instant expiry, Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
    super(principal, credentials, authorities);
    this.expiry = expiry;
  }

  @Override
  public boolean isAuthenticated() {
    // The check is strict, so a token whose expiry equals the current millisecond still counts as
    // authenticated.
    if (expiry != null && expiry.isBefore(Instant.ofEpochMilli( DateTime.now().getMillis()))) {
      return false;
    } else {
      return super.isAuthenticated();
    }
  }

  public Instant getExpiry() {
    return expiry;
  }
}
