package com.vallalor.opensaml;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callers may pass no context and use the generated one returned.
 */
public interface AuthnRequestSender {
    /**
     * @param context Any known contextual information for building the SAML AuthnRequest
     * @return The generated AuthnRequest context
     */
    AuthnRequestContext sendAuthenticationRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, @Nullable AuthnRequestContext context);
}
