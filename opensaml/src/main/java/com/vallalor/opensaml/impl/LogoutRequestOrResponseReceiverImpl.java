/*
 * Accepts SAML logout messages on a single-logout endpoint and turns each one into a context
 * object, whether it is a LogoutRequest or a LogoutResponse. createMessageContext, the hook
 * overridden from AbstractMessageReceiver, gets the resolved pairing, the parsed message and the
 * relay state. It looks up the user session, branches on the message type and records the outcome
 * in that session. A request yields a LogoutRequestContext whose NameID may first need decrypting
 * with the decrypter for the pairing. A response yields a LogoutResponseContext that the session
 * matches against an earlier request.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.LogoutRequestContext;
import com.vallalor.opensaml.LogoutRequestOrResponseReceiver;
import com.vallalor.opensaml.LogoutResponseContext;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.NameID;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSession;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message type parameter is the shared supertype SignableSAMLObject, so one receiver can take
 * both kinds of logout message. createMessageContext then sorts out the concrete type.
 */
public class LogoutRequestOrResponseReceiverImpl
        extends AbstractMessageReceiver<SignableSAMLObject, AbstractMessageContext<SignableSAMLObject>, SingleLogoutService>
        implements LogoutRequestOrResponseReceiver {

    private static final Logger log = LoggerFactory.getLogger(LogoutRequestOrResponseReceiverImpl.class);

    /**
     * Resolves the UserSession for the current HTTP request and is consulted for every incoming
     * message.
     */
    @NonNull
    private final UserSessionMapper sessionMapper;

    LogoutRequestOrResponseReceiverImpl(
            @NonNull MessageLogger ml,
            @NonNull ParserAndUnmarshaller pau,
            @NonNull SAMLPairingMapper pm,
            @NonNull UserSessionMapper usm) {

        super(ml, pau, pm);
        sessionMapper = usm;
    }

    @Override
    public AbstractMessageContext<SignableSAMLObject> receiveLogoutRequestOrResponse(HttpServletRequest request) {
        return receiveMessage(request);
    }

    /**
     * The session is looked up before the type check, so the lookup also happens for a message
     * that is neither kind. Any other SignableSAMLObject, such as an AuthnRequest, falls through
     * both checks and ends in the exception below.
     */
    @Override
    AbstractMessageContext createMessageContext(SAMLPairing pairing, HttpServletRequest request, SignableSAMLObject logoutRequestOrResponse, String relayState) {

        UserSession userSession = sessionMapper.apply(request);

        if (logoutRequestOrResponse instanceof LogoutRequest) {
            return receiveLogoutRequest(request, pairing, relayState, userSession, (LogoutRequest) logoutRequestOrResponse);
        }

        if (logoutRequestOrResponse instanceof LogoutResponse) {
            return receiveLogoutResponse(request, pairing, relayState, userSession, (LogoutResponse) logoutRequestOrResponse);
        }

        throw new RuntimeException("HTTP request did not contain a LogoutRequest or a LogoutResponse");
    }

    /**
     * Builds the request context from the parsed message and the pairing, then records it in the
     * session before returning it.
     */
    private LogoutRequestContext receiveLogoutRequest(HttpServletRequest request, SAMLPairing pairing, String relayState, UserSession session, LogoutRequest logoutRequest) {

        // Collecting into a Set drops duplicates and order. For example, SessionIndex values a, b,
        // a become the two-element set {a, b}.
        Set<String> sessionIndexes = logoutRequest.getSessionIndexes()
                .stream()
                .map(SessionIndex::getSessionIndex)
                .collect(Collectors.toSet());

        LogoutRequestContext logoutRequestContext = LogoutRequestContext.builder()
                .extensions(SAMLUtils.toMultiMap(logoutRequest.getExtensions()))
                .id(logoutRequest.getID())
                .localEntityId(pairing.getLocalEntityId())
                .nameID(getNameID(logoutRequest, pairing))
                .reason(logoutRequest.getReason())
                .relayState(relayState)
                .remoteEntityId(pairing.getRemoteEntityId())
                .sessionIndexes(sessionIndexes)
                .build();

        // Recording happens only after build succeeds, so a request that fails to build leaves the
        // session unchanged.
        session.recordTerminatedSession(logoutRequestContext);

        return logoutRequestContext;
    }

    @SneakyThrows
    private NameID getNameID(LogoutRequest logoutRequest, SAMLPairing pairing) {

        // A plain NameID takes precedence, and EncryptedID is decrypted only when no NameID is
        // present. If neither is present, the result is null, and building the context then throws,
        // because its nameID must not be null.
        if (logoutRequest.getNameID() != null) {
            return SAMLUtils.convertNameID(logoutRequest.getNameID());
        } else {
            if (logoutRequest.getEncryptedID() == null) {
                return null;
            }

            // The Decrypter is chosen per pairing, so the key used depends on which local and
            // remote entity the message belongs to.
            Decrypter decrypter = DecrypterFactory.getDecrypter(pairing);
            SAMLObject decryptedId = decrypter.decrypt(logoutRequest.getEncryptedID());
            log.info("Decrypted EncryptedID element: {}", SAMLUtils.prettyPrint(decryptedId));

            // An EncryptedID may carry other identifier types, such as BaseID. Only a NameID is
            // converted, and anything else ends in the exception below, which names its simple
            // class.
            if (decryptedId instanceof org.opensaml.saml.saml2.core.NameID) {
                return SAMLUtils.convertNameID((org.opensaml.saml.saml2.core.NameID) decryptedId);
            }

            throw new RuntimeException("Contents of EncryptedID not supported: " + decryptedId.getClass().getSimpleName());
        }
    }

    private LogoutResponseContext receiveLogoutResponse(HttpServletRequest request, SAMLPairing pairing, String relayState, UserSession session, LogoutResponse logoutResponse) {

        // The session may return null here, in which case no earlier request is available and the
        // RelayState comparison is skipped.
        LogoutRequestContext inResponseTo = session.recordReceivedResponse(logoutResponse, LogoutRequestContext.class);

        // Objects.equals treats two null RelayStates as equal. A request with RelayState abc
        // answered with no RelayState logs the warning, but a mismatch never rejects the response,
        // which is still built and returned.
        if (inResponseTo != null && !Objects.equals(inResponseTo.getRelayState(), relayState)) {
            log.warn("Protocol violation: response RelayState doesn't match request RelayState");
        }

        // inResponseTo comes from the message itself, not from the matched request, so it is
        // filled in even when the session found no request.
        return LogoutResponseContext.builder()
                .extensions(SAMLUtils.toMultiMap(logoutResponse.getExtensions()))
                .id(logoutResponse.getID())
                .inResponseTo(logoutResponse.getInResponseTo())
                .localEntityId(pairing.getLocalEntityId())
                .relayState(relayState)
                .remoteEntityId(pairing.getRemoteEntityId())
                .statusCode(SAMLUtils.toStatusCode(logoutResponse))
                .build();
    }

    /**
     * Declaring the supertype lets the base receiver accept both logout message kinds, leaving the
     * narrower checks to createMessageContext.
     */
    @Override
    Class<SignableSAMLObject> getMessageClass() {
        return SignableSAMLObject.class;
    }

    /**
     * Names the local endpoint type this receiver serves to the base receiver.
     */
    @Override
    Class<SingleLogoutService> getLocalEndpointClass() {
        return SingleLogoutService.class;
    }

}
