/*
 * An authentication failure that also carries the site it concerns and that site's authentication
 * type, exposed through plain getters.
 */
package com.elverel.sitesaml.webapp.exception;

import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.UUID;

import org.springframework.security.core.AuthenticationException;
import org.springframework.util.Assert;

/**
 * A type of <pre>AuthenticationException</pre> that carries the site id and its authentication setting.
 */
public class SiteSAMLAuthenticationException extends AuthenticationException {

  private static final long serialVersionUID = -1707159188920780312L;

  private final UUID m_siteId;

  private final UserConfiguration.AuthenticationType m_authSetting;

  public SiteSAMLAuthenticationException(final String msg, final UUID siteId,
      final UserConfiguration.AuthenticationType authSetting) {
    super(msg);

    // Assert throws IllegalArgumentException on a null site id or setting, so every constructed
    // instance holds both values and the getters never return null.
    Assert.notNull(siteId, "siteId may not be null");
    Assert.notNull(authSetting, "authSetting may not be null");

    m_siteId = siteId;
    m_authSetting = authSetting;
  }

  public UUID getSiteId() {
    return m_siteId;
  }

  public UserConfiguration.AuthenticationType getAuthSetting() {
    return m_authSetting;
  }

}
