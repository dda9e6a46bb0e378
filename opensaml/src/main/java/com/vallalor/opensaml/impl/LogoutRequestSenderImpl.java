/*
 * Sends LogoutRequests to a remote party's SingleLogoutService endpoint. AbstractMessageSender
 * does the general sending, and the customizeMessage hook adds the subject NameID and the session
 * indexes taken from the caller's context.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.LogoutRequestContext;
import com.vallalor.opensaml.LogoutRequestSender;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;

class LogoutRequestSenderImpl
        extends AbstractMessageSender<LogoutRequest, LogoutRequestContext, SingleLogoutService>
        implements LogoutRequestSender {

    public LogoutRequestSenderImpl(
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
     * Converts the context's NameID to its SAML form and appends one SessionIndex element per
     * string, in whatever order the context's collection iterates. An empty collection adds no
     * SessionIndex element at all.
     */
    @Override
    protected void customizeMessage(LogoutRequest message, SAMLPairing pairing, LogoutRequestContext messageContext) {

        message.setNameID(SAMLUtils.convertNameID(messageContext.getNameID()));

        messageContext.getSessionIndexes().forEach(s -> {
            SessionIndex sessionIndex = SAMLUtils.buildSAMLObject(SessionIndex.class);
            sessionIndex.setSessionIndex(s);
            message.getSessionIndexes().add(sessionIndex);
        });
    }

    /**
     * Hands the base sender a new context built from the values of asRequested through Lombok
     * toBuilder, rather than asRequested itself.
     */
    @Override
    public LogoutRequestContext sendLogoutRequest(HttpServletRequest request, HttpServletResponse response, LogoutRequestContext asRequested) {
        return super.sendMessage(request, response, asRequested.toBuilder().build());
    }

    /**
     * Names the remote endpoint type, SingleLogoutService, for the base sender.
     */
    @Override
    Class<SingleLogoutService> getRemoteEndpointClass() {
        return SingleLogoutService.class;
    }
}
