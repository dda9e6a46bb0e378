/*
 * Serves the service-provider side of SAML sign-on by forwarding each call to one of two helpers
 * built in the constructor. Incoming authentication responses go to a ResponseReceiverImpl, and
 * outgoing authentication requests go to an AuthnRequestSenderImpl. Both helpers are given the
 * same logger, pairing mapper and session mapper, and each setter configures only the helper that
 * uses the value.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.LocalAssertionConsumerService;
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

public class LocalAssertionConsumerServiceImpl implements LocalAssertionConsumerService {

    private final ResponseReceiverImpl receiver;
    private final AuthnRequestSenderImpl sender;

    public LocalAssertionConsumerServiceImpl(
            @NonNull MessageLogger messageLogger,
            @NonNull ParserAndUnmarshaller parserAndUnmarshaller,
            @NonNull MessageSender messageSender,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {

        receiver = new ResponseReceiverImpl(
                messageLogger,
                parserAndUnmarshaller,
                pairingMapper,
                sessionMapper);

        sender = new AuthnRequestSenderImpl(
                messageSender,
                messageLogger,
                pairingMapper,
                sessionMapper);
    }

    @Override
    public ResponseContext receiveAuthenticationResponse(HttpServletRequest request) {
        return receiver.receiveAuthenticationResponse(request);
    }

    @Override
    public AuthnRequestContext sendAuthenticationRequest(HttpServletRequest request, HttpServletResponse response, AuthnRequestContext asRequested) {
        return sender.sendAuthenticationRequest(request, response, asRequested);
    }

    /**
     * Clock skew matters only for incoming responses, so only the receiver is configured.
     */
    public void setMaxClockSkew(Duration clockSkew) {
        receiver.setMaxClockSkew(clockSkew);
    }

    /**
     * The value, including null, is passed to the sender unchanged.
     */
    public void setSignAuthnRequestsOverride(@Nullable Boolean val) {
        sender.setSignAuthnRequestsOverride(val);
    }

    /**
     * Binding preference applies only to outgoing AuthnRequests, so only the sender gets it.
     */
    public void setPreferredBinding(@Nullable String preferredBinding) {
        sender.setPreferredBinding(preferredBinding);
    }

}
