/*
 * Authentication exception that carries an AuthnRequestContext, possibly null, so whoever handles
 * it can start SAML authentication with that requested context instead of none.
 */
package com.elverel.sitesaml.webapp.saml;

import com.vallalor.opensaml.AuthnRequestContext;

import org.springframework.security.core.AuthenticationException;

public class SAMLAuthenticationRequired extends AuthenticationException {
    private static final long serialVersionUID = 1L;
    final AuthnRequestContext requestedContext;

    public SAMLAuthenticationRequired(String msg, AuthnRequestContext requestedContext) {
        super(msg);
        this.requestedContext = requestedContext;
    }

    public AuthnRequestContext getRequestedContext() { return requestedContext; }
}
