/*
 * Digs the site id of a logged-in site user out of the security context that Spring Security keeps
 * in a session, giving null at each step where something is absent.
 */
package com.elverel.sitesaml.webapp.storage.dao;

import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;

import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.Session;

/**
 * Helpers for the session DAOs.
 */
public final class SessionDaoUtil {

  private SessionDaoUtil() {
  }

  /**
   * @return the site of the user logged in with this session, or null when no site user is logged in
   */
  public static UUID getSiteId(final Session session) {
    // The key under which HttpSessionSecurityContextRepository stores the context in the session.
    final Object context = session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
    // instanceof is false for null too, so a session without a context gives null.
    if (!(context instanceof SecurityContext)) {
      return null;
    }
    final Authentication authentication = ((SecurityContext) context).getAuthentication();
    // Any principal other than SiteSAMLUserDetails also gives null.
    if (authentication == null || !(authentication.getPrincipal() instanceof SiteSAMLUserDetails)) {
      return null;
    }
    return ((SiteSAMLUserDetails) authentication.getPrincipal()).getSiteId();
  }
}
