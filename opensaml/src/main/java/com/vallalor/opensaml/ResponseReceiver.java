package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses an incoming HTTP request into a ResponseContext for the local peer.
 */
public interface ResponseReceiver
{
    /**
     * Attempts to receive a SAML Authentication Response from the given HTTP request.
     */
    public ResponseContext receiveAuthenticationResponse(HttpServletRequest httpServletRequest);

}
