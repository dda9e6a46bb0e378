package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;

/**
 * Object that can receive an initial authentication request
 */
public interface AuthnRequestReceiver {
    /**
     * Receive an authentication request
     *
     * @param httpRequest The original HTTP request
     * @return The data inserted onto the context to allow for cross-request data tracking
     */
    AuthnRequestContext receiveAuthenticationRequest(HttpServletRequest httpRequest);
}
