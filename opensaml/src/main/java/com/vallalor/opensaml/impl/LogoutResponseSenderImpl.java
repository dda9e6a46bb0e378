/*
 * Sends LogoutResponses to a remote party's SingleLogoutService endpoint, leaving the
 * status-response handling to AbstractStatusResponseMessageSender. This class only fixes the
 * endpoint type and builds a fresh context from the caller's values before sending.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.LogoutResponseContext;
import com.vallalor.opensaml.LogoutResponseSender;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;

class LogoutResponseSenderImpl
        extends AbstractStatusResponseMessageSender<LogoutResponse, LogoutResponseContext, SingleLogoutService>
        implements LogoutResponseSender {

    public LogoutResponseSenderImpl(
            @NonNull MessageSender messageSender,
            @NonNull MessageLogger messageLogger,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {

        super(
                messageSender,
                messageLogger,
                pairingMapper,
                sessionMapper);
    }

    /**
     * A new context is built from asRequested with Lombok toBuilder and passed to the inherited
     * sendMessage, so the base class works on that new object, not on asRequested.
     */
    @Override
    public LogoutResponseContext sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, LogoutResponseContext asRequested) {
        return super.sendMessage(request, response, asRequested.toBuilder().build());
    }

    /**
     * Tells the base sender which remote endpoint type to resolve as the destination.
     */
    @Override
    Class<SingleLogoutService> getRemoteEndpointClass() {
        return SingleLogoutService.class;
    }
}
