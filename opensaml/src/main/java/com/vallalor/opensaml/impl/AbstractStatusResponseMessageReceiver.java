package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractRequestContext;
import com.vallalor.opensaml.AbstractResponseContext;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSession;
import com.vallalor.opensaml.UserSessionMapper;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract {@link StatusResponseType} message receiver.
 *
 * @param <ResponseType> the concrete response type
 * @param <ResponseContextType> the concrete response context type
 * @param <RequestContextType> the concrete request context type that the concrete response type answers
 * @param <LocalEndpointType> the local endpoint type to listen on
 * 
 *
 */
abstract class AbstractStatusResponseMessageReceiver<
            ResponseType extends StatusResponseType, 
            ResponseContextType extends AbstractResponseContext<ResponseType>, 
            RequestContextType extends AbstractRequestContext<? extends RequestAbstractType>,
            LocalEndpointType extends Endpoint>
        extends AbstractMessageReceiver<ResponseType, ResponseContextType, LocalEndpointType> {
    
    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(AbstractStatusResponseMessageReceiver.class);
    
    /**
     * Mapper used to derive the session in which to validate the response.
     */
    final UserSessionMapper sessionMapper;

    /**
     * Documents the concrete
     * {@link RequestContextType AbstractRequestContext&lt;? extends
     * RequestAbstractType&gt;} type.
     */
    abstract Class<RequestContextType> getRequestContextClass();

    /** Constructor.
     * @param ml MessageLogger to be used
     * @param pau ParserAndUnmarshaller to be used
     * @param pm SAMLPairingMapper to be used
     * @param sm UserSessionMapper to be used
     */
    AbstractStatusResponseMessageReceiver(
            @NonNull MessageLogger ml,
            @NonNull ParserAndUnmarshaller pau,
            @NonNull SAMLPairingMapper pm,
            @NonNull UserSessionMapper sm) {
        // Subclasses must supply a non-null session mapper, because every response validation uses
        // it.
        super(ml, pau, pm);
        sessionMapper = sm; 
    }

    @Override
    void performAdditionalValidation(
            final SAMLPairing pairing,
            final HttpServletRequest request,
            final ResponseType message,
            final boolean hasValidSignature) {
        
        // Base validation runs first, so the session is only consulted for messages that passed
        // it.
        super.performAdditionalValidation(pairing, request, message, hasValidSignature);
        
        UserSession session = sessionMapper.apply(request);
        // Looks up the recorded request this response answers. A null result skips the RelayState
        // check below.
        RequestContextType inResponseTo = session.recordReceivedResponse(message, getRequestContextClass());
        // Objects.equals treats two nulls as equal. A request sent without RelayState therefore
        // accepts a response without one, but a response that adds or changes a value is rejected.
        if (inResponseTo != null && !Objects.equals(inResponseTo.getRelayState(), getRelayState(request))) {
            // The RelayState sent with the request must come back unchanged with the response.
            // A mismatch is logged and the response is rejected.
            log.warn("Protocol violation: response RelayState doesn't match request RelayState");
            throw new RuntimeException("Response RelayState doesn't match request RelayState");
        }
    }
}
