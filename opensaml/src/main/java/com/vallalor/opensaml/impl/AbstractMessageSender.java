package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.AbstractRequestContext;
import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSession;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.shibboleth.utilities.java.support.security.RandomIdentifierGenerationStrategy;

import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.xmlsec.SignatureSigningParameters;

/**
 * Abstract base class for classes which can build and send SAML messages extending either
 * {@link org.opensaml.saml.saml2.core.RequestAbstractType} or {@link org.opensaml.saml.saml2.core.StatusResponseType}.
 * 
 *
 * @param <MessageType> concrete SAML message type
 * @param <MessageContextType> concrete message context type
 * @param <RemoteEndpointType> remote endpoint type (e.g. SingleSignOnService)
 * 
 *
 */
@RequiredArgsConstructor
abstract class AbstractMessageSender<
                MessageType extends SAMLObject,
                MessageContextType extends AbstractMessageContext<MessageType>,
                RemoteEndpointType extends Endpoint
            > {
    
    /**
     * Strategy used to generate random identifiers.
     */
    static final RandomIdentifierGenerationStrategy RANDOM = new RandomIdentifierGenerationStrategy();

    /**
     * Helper to send messages.
     */
    @NonNull
    private final MessageSender messageSender;
    
    /**
     * Helper to log messages.
     */
    @NonNull
    private final MessageLogger messageLogger;
    
    /**
     * Mapper used to derive a SAMLPairing for this operation.
     */
    @NonNull
    private final SAMLPairingMapper pairingMapper;
    
    /**
     * Mapper used to derive a user session for this operation.
     */
    @NonNull
    private final UserSessionMapper sessionMapper;
    
    /**
     * Preferred remote endpoint binding.
     */
    @Nullable
    private String preferredBinding;

    /**
     * Send a SAML message to a remote SP or IdP via an HTTP request/response.
     * 
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @param messageContext the requested message context to be initialized
     * @return the populated message context
     */
    protected MessageContextType sendMessage(
            @NonNull final HttpServletRequest request,
            @NonNull final HttpServletResponse response,
            @NonNull final MessageContextType messageContext) {
        
        // The pairing is resolved first because every later step reads it, and the entity IDs it
        // returns replace the ones the caller put on the context.
        SAMLPairing pairing = pairingMapper.apply(
                request, messageContext.getLocalEntityId(), messageContext.getRemoteEntityId());
        
        // A fresh random ID is set on every send and overwrites any ID already on the context.
        // buildMessage copies it into the message ID, and it is the ID recorded in the session for
        // requests.
        messageContext.setId(RANDOM.generateIdentifier());
        // The context returned to the caller carries the resolved entity IDs, not the ones it was
        // given.
        messageContext.setLocalEntityId(pairing.getLocalEntityId());
        messageContext.setRemoteEntityId(pairing.getRemoteEntityId());
        
        // preferredBinding may be null. The endpoint found here supplies the message Destination,
        // the send target and the logged location and binding.
        RemoteEndpointType remoteEndpoint = SAMLUtils.findSupportedEndpoint(
                pairing.getRemoteRoleDescriptor(), getRemoteEndpointClass(), preferredBinding);
        
        // This must come after the context ID is set, because buildMessage reads
        // messageContext.getId().
        MessageType message = buildMessage(pairing, remoteEndpoint, messageContext);
        
        String relayState = messageContext.getRelayState();
        
        // Signing parameters are only supplied when the message is to be signed
        SignatureSigningParameters signatureSigningParameters = shouldMessageBeSigned(pairing, messageContext)
                ? SAMLUtils.getSignatureSigningParameters(pairing)
                : null;
        
        // If the message context is a request, record it in the session
        if (messageContext instanceof AbstractRequestContext) {
            // The request is recorded before sending, so it stays in the session even if
            // sendMessage throws.
            UserSession session = sessionMapper.apply(request);
            session.recordSentRequest((AbstractRequestContext) messageContext);
        }
        
        messageSender.sendMessage(
                message, signatureSigningParameters, remoteEndpoint, relayState, request, response);
        
        // Logging runs only after sendMessage returns; a send that throws is never logged.
        messageLogger.logMessage(
                pairing, Issuance.LOCAL, message, 
                remoteEndpoint.getLocation(), remoteEndpoint.getBinding());
        
        return messageContext;
    }
    
    /**
     * Return the remote SAML endpoint class to which this messages will be sent.
     * 
     * @return remote endpoint type
     */
    abstract Class<RemoteEndpointType> getRemoteEndpointClass();
    
    /**
     * Optional hook to set additional message values.
     * 
     * @param message SAML message to be populated
     * @param pairing SAML pairing
     * @param messageContext the source message context
     */
    protected void customizeMessage(
            MessageType message,
            SAMLPairing pairing,
            MessageContextType messageContext) {
    }

    /**
     * Determine whether a given message should be signed by MessageSender 
     * before sending.
     * 
     * <p>
     * The base implementation always returns {@code true}.
     * </p>
     * 
     * <p>
     * Subclasses may override to apply additional policy conditions.
     * </p>
     * 
     * @param pairing the SAMLPairing between the local and remote entities
     * @param messageContext the source message context
     * @return true if the message should be signed, otherwise false
     */
    protected boolean shouldMessageBeSigned(
            SAMLPairing pairing,
            MessageContextType messageContext) {
        // By default every message is signed, so sendMessage always passes signing parameters.
        return true;
    }

    /**
     * Build a SAML message.
     * @param pairing SAML pairing
     * @param remoteEndpoint remote SAML endpoint
     * @param messageContext message context
     * @return built message
     */
    private MessageType buildMessage(
            SAMLPairing pairing,
            RemoteEndpointType remoteEndpoint,
            MessageContextType messageContext) {
        
        Issuer issuer = SAMLUtils.buildSAMLObject(Issuer.class);
        issuer.setValue(pairing.getLocalEntityId());

        // The context's message class decides the type built. A type that is neither a request nor
        // a status response gets none of the fields below and is shaped only by customizeMessage.
        MessageType message = SAMLUtils.buildSAMLObject(messageContext.getMessageClass());
        // Both branches set the same five fields, so change them together.
        if (message instanceof RequestAbstractType) {
            RequestAbstractType _message = (RequestAbstractType)message;
            // The issue instant is the time the message is built, not the time it is sent.
            _message.setIssueInstant(new DateTime());
            _message.setDestination(remoteEndpoint.getLocation());
            _message.setID(messageContext.getId());
            _message.setIssuer(issuer);
            _message.setExtensions(SAMLUtils.toSAMLExtensions(messageContext.getExtensions()));
        } else if (message instanceof StatusResponseType) {
            StatusResponseType _message = (StatusResponseType) message;
            _message.setIssueInstant(new DateTime());
            _message.setDestination(remoteEndpoint.getLocation());
            _message.setID(messageContext.getId());
            _message.setIssuer(issuer);
            _message.setExtensions(SAMLUtils.toSAMLExtensions(messageContext.getExtensions()));
        }
        
        // This runs after the base fields are set, so overrides can read or replace them.
        customizeMessage(message, pairing, messageContext);
        
        return message;
    }

    /**
     * Get the preferred remote endpoint binding. Optional, may be null.
     * @return preferred binding
     */
    @Nullable
    public String getPreferredBinding() {
        return preferredBinding;
    }

    /**
     * Set the preferred endpoint binding.
     * @param binding preferred endpoint binding
     */
    public void setPreferredBinding(@Nullable String binding) {
        this.preferredBinding = binding;
    }

}
