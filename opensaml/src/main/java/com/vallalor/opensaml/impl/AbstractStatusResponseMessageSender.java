package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractResponseContext;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.StatusCode;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.Endpoint;

/**
 * An abstract {@link StatusResponseType} message sender.
 * 
 * @param <MessageType> the concrete response type
 * @param <MessageContextType> the concrete response context type
 * @param <RemoteEndpointType> type of remote endpoint being initiated
 * 
 *
 */
abstract class AbstractStatusResponseMessageSender<
                MessageType extends StatusResponseType,
                MessageContextType extends AbstractResponseContext<MessageType>,
                RemoteEndpointType extends Endpoint
            >
        extends AbstractMessageSender<MessageType, MessageContextType, RemoteEndpointType> {
    
    /** Constructor.
     * @param messageSender to be used
     * @param messageLogger to be used
     * @param pairingMapper to be used
     * @param sessionMapper to be used
     */
    AbstractStatusResponseMessageSender(
            @NonNull MessageSender messageSender,
            @NonNull MessageLogger messageLogger,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {
        super(messageSender, messageLogger, pairingMapper, sessionMapper);
    }

    @Override
    protected void customizeMessage(
            MessageType message,
            SAMLPairing pairing,
            MessageContextType messageContext) {
        // The base hook runs first; the fields below are set on top of whatever it adds.
        super.customizeMessage(message, pairing, messageContext);
        
        // Copies the answered request's ID from the context, so the receiver can pair this
        // response with its request.
        message.setInResponseTo(messageContext.getInResponseTo());
        // Only a top-level status code is sent, with no nested code or status message.
        message.setStatus(getStatus(messageContext.getStatusCode()));
    }
    
    /**
     * Build a {@link Status} object from the given top level status code.
     * @param statusCode the top level status code
     * @return the Status object
     */
    private Status getStatus(StatusCode.TopLevel statusCode) {
        org.opensaml.saml.saml2.core.StatusCode code = 
                SAMLUtils.buildSAMLObject(org.opensaml.saml.saml2.core.StatusCode.class);
        // The StatusCode value is the URI supplied by the top-level enum.
        code.setValue(statusCode.getValue());
        Status status = SAMLUtils.buildSAMLObject(Status.class);
        status.setStatusCode(code);
        return status;
    }
}
