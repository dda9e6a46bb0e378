package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.AuthnRequestContext;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.UUID;

/**
 * Provides the context around an authentication from Tableau that is being serviced.
 */
public interface SiteSAMLAuthenticationContext {
  /**
   * Gets the SAML message id
   * @return The ID
   */
  String getMessageId();

  /**
   * Gets the site to authenticate to
   * @return The Site
   */
  UUID getSiteId();

  /**
   * Gets whether or not the authentication is being embedded.
   * @return Whether the authentication is being embedded
   */
  boolean isEmbedded();

  /**
   * Gets the authentication type specified for the authentication.
   * @return The AuthenticationType
   */
  UserConfiguration.AuthenticationType getAuthSetting();

  /**
   * Gets whether or not embedding should be allowed
   * @return {@code true} if we allow embedding, {@code false} otherwise
   */
  boolean isAllowEmbedding();

  /**
   * Gets the AuthnRequestContext for the request that is contained in the context.
   *
   * @return The AuthnRequestContext
   */
  AuthnRequestContext getAuthnRequestContext();
}
