/*
 * Serves the identity-provider side of SAML sign-on: incoming authentication requests go to an
 * AuthnRequestReceiverImpl, and outgoing responses go to a ResponseSenderImpl. The receiver is
 * built without the session mapper, so only the sending side is given user sessions. Both helpers
 * share the logger and pairing mapper.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.LocalSingleSignOnService;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;

import java.time.Duration;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

public class LocalSingleSignOnServiceImpl implements LocalSingleSignOnService {

    private final AuthnRequestReceiverImpl receiver;
    private final ResponseSenderImpl sender;

    /**
     * Constructor.
     *
     * @param messageLogger messageLogger
     * @param parserAndUnmarshaller parserAndUnmarshaller
     * @param messageSender messageSender
     * @param pairingMapper pairingMapper
     * @param sessionMapper sessionMapper
     */
    public LocalSingleSignOnServiceImpl(
            MessageLogger messageLogger,
            @NonNull ParserAndUnmarshaller parserAndUnmarshaller,
            MessageSender messageSender,
            SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {

        // Lombok null checks run only on the two parameters annotated @NonNull. The remaining
        // arguments are handed to the helpers exactly as given.
        receiver = new AuthnRequestReceiverImpl(messageLogger, parserAndUnmarshaller, pairingMapper);
        sender = new ResponseSenderImpl(messageSender, messageLogger, pairingMapper, sessionMapper);
    }

    @Override
    public AuthnRequestContext receiveAuthenticationRequest(HttpServletRequest request) {
        return receiver.receiveAuthenticationRequest(request);
    }

    @Override
    public ResponseContext sendResponse(HttpServletRequest request, HttpServletResponse response, ResponseContext responseOptions) {
        return sender.sendResponse(request, response, responseOptions);
    }

    /**
     * Skew tolerance applies only to incoming AuthnRequests, so only the receiver is configured.
     */
    public void setMaxClockSkew(Duration clockSkew) {
        receiver.setMaxClockSkew(clockSkew);
    }

    /**
     * Binding preference governs only outgoing responses, and null passes through unchanged.
     */
    public void setPreferredBinding(@Nullable String preferredBinding) {
        sender.setPreferredBinding(preferredBinding);
    }
}
