/*
 * Handles single logout for the local entity by delegating to three helpers created in the
 * constructor. One receiver accepts either a LogoutRequest or a LogoutResponse, one sender handles
 * outgoing LogoutRequests and another handles outgoing LogoutResponses. All three get the same
 * logger, pairing mapper and session mapper, and each setter routes its value to the helpers that
 * use it.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.LocalSingleLogoutService;
import com.vallalor.opensaml.LogoutRequestContext;
import com.vallalor.opensaml.LogoutResponseContext;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;

import java.time.Duration;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

public class LocalSingleLogoutServiceImpl implements LocalSingleLogoutService {

    private final LogoutRequestOrResponseReceiverImpl receiver;
    private final LogoutRequestSenderImpl requestSender;
    private final LogoutResponseSenderImpl responseSender;

    public LocalSingleLogoutServiceImpl(
            @NonNull MessageLogger messageLogger,
            @NonNull ParserAndUnmarshaller parserAndUnmarshaller,
            @NonNull MessageSender messageSender,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {

        receiver = new LogoutRequestOrResponseReceiverImpl(
                messageLogger,
                parserAndUnmarshaller,
                pairingMapper,
                sessionMapper);

        requestSender = new LogoutRequestSenderImpl(
                messageSender,
                messageLogger,
                pairingMapper,
                sessionMapper);

        responseSender = new LogoutResponseSenderImpl(
                messageSender,
                messageLogger,
                pairingMapper,
                sessionMapper);
    }

    /**
     * Skew tolerance is applied only to received logout messages, so neither sender is touched.
     */
    public void setMaxClockSkew(Duration clockSkew) {
        receiver.setMaxClockSkew(clockSkew);
    }

    /**
     * One preference covers both outgoing directions, so requests and responses follow the same
     * binding choice, and null is passed to both as is.
     */
    public void setPreferredBinding(@Nullable String preferredBinding) {
        requestSender.setPreferredBinding(preferredBinding);
        responseSender.setPreferredBinding(preferredBinding);
    }

    /**
     * The returned context is either a LogoutRequestContext or a LogoutResponseContext, so callers
     * have to test its type before using it.
     */
    @Override
    public AbstractMessageContext<?> receiveLogoutRequestOrResponse(HttpServletRequest request) {
        return receiver.receiveLogoutRequestOrResponse(request);
    }

    @Override
    public LogoutRequestContext sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, LogoutRequestContext messageContext) {
        return requestSender.sendMessage(request, response, messageContext);
    }

    /**
     * The response sender builds a new context from asRequested with toBuilder before sending.
     */
    @Override
    public LogoutResponseContext sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, LogoutResponseContext asRequested) {
        return responseSender.sendLogoutResponse(request, response, asRequested);
    }

}
