package com.vallalor.opensaml;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.xmlsec.SignatureSigningParameters;

/**
 * Implementations send the given SAML object to the remote endpoint over the servlet response.
 * Null signing parameters mean the message is sent unsigned. The relay state may also be null.
 */
public interface MessageSender {

    /**
     * Sends a message to a remote peer (an SP or an IdP.)
     *
     * @param signingParameters   the parameters to use for signing, may be <code>null</code> for unsigned messages
     * @param message             the SAML message to send
     * @param remoteEndpoint      the target endpoint to which to send the message
     * @param relayState          the relay state to send with this message
     * @param httpServletResponse the Servlet response on which to send the message
     */
    void sendMessage(
            SAMLObject message,
            @Nullable SignatureSigningParameters signingParameters,
            Endpoint remoteEndpoint,
            @Nullable String relayState,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse);
}
