/*
 * Builds an AuthnRequest and sends it to a remote IdP's SingleSignOnService through the inherited
 * sendMessage. sendAuthenticationRequest first creates or copies the context. The base
 * buildMessage sets the ID, issuer, destination, issue instant and extensions. customizeMessage
 * then adds the local assertion consumer service and ForceAuthn. shouldMessageBeSigned decides
 * whether signing parameters are passed on, using an optional override ahead of the IdP metadata.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.AuthnRequestSender;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthnRequestSenderImpl
        extends AbstractMessageSender<AuthnRequest, AuthnRequestContext, SingleSignOnService>
        implements AuthnRequestSender {
    
    // When set, this takes precedence over the IdP metadata's WantAuthnRequestsSigned setting.
    private Optional<Boolean> signAuthnRequestsOverride = Optional.empty();
    
    /** Class logger. */
    private static final Logger log = LoggerFactory.getLogger(AuthnRequestSenderImpl.class);

    /**
     * Passing null clears any override, so signing again follows the IdP's WantAuthnRequestsSigned
     * value.
     */
    public void setSignAuthnRequestsOverride(@Nullable Boolean val) {
        signAuthnRequestsOverride = Optional.ofNullable(val);
    }
    
    /** Constructor.
     * @param messageSender to be used
     * @param messageLogger to be used
     * @param pairingMapper to be used
     * @param sessionMapper to be used
     */
    public AuthnRequestSenderImpl(
            @NonNull MessageSender messageSender,
            @NonNull MessageLogger messageLogger,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {
        super(messageSender, messageLogger, pairingMapper, sessionMapper);
    }

    @Override
    Class<SingleSignOnService> getRemoteEndpointClass() {
        return SingleSignOnService.class;
    }
    
    @Override
    protected void customizeMessage(
            AuthnRequest authnRequest,
            SAMLPairing pairing,
            AuthnRequestContext messageContext) {
        
        // No preferred binding is given, so the choice among the local SP's assertion consumer
        // services is left to findSupportedEndpoint. The chosen endpoint's binding and location
        // are written into the request.
        AssertionConsumerService acs = SAMLUtils.findSupportedEndpoint(
                pairing.getLocalRoleDescriptor(), 
                AssertionConsumerService.class,
                null);
        authnRequest.setProtocolBinding(acs.getBinding());
        authnRequest.setAssertionConsumerServiceURL(acs.getLocation());
        
        // This runs after buildMessage has set the common fields, so anything set here is added on
        // top of them.
        authnRequest.setForceAuthn(messageContext.isForceAuthN());
    }

    @Override
    protected boolean shouldMessageBeSigned(
            SAMLPairing pairing, 
            AuthnRequestContext messageContext) {
        // The cast assumes the remote side is an IdP and is evaluated even when the override
        // decides the result.
        IDPSSODescriptor idp = (IDPSSODescriptor) pairing.getRemoteRoleDescriptor();
        boolean signAuthnRequest;
        // Example: with the override set to false, the request is unsigned even if the IdP wants
        // signed requests. With no override and the attribute absent, null becomes false and the
        // request is also unsigned.
        if (signAuthnRequestsOverride.isPresent()) {
            signAuthnRequest = signAuthnRequestsOverride.get();
            if (!signAuthnRequest) {
                log.debug("AuthnRequest will not be signed due to the signAuthnRequestOverride setting");
            }
        } else {
            signAuthnRequest = Optional.ofNullable(
                    idp.getWantAuthnRequestsSigned()).orElse(false);
            if (!signAuthnRequest) {
                log.debug("AuthnRequest will not be signed due to the value of IDPSSODescriptor.WantAuthnRequestsSigned");
            }
        }
        // Returning false makes sendMessage pass null signing parameters to the MessageSender.
        return signAuthnRequest;
    }
    
    /** {@inheritDoc} */
    @Override
    public AuthnRequestContext sendAuthenticationRequest(
            final HttpServletRequest request,
            final HttpServletResponse response,
            @Nullable final AuthnRequestContext messageContext) {
        
        // sendMessage sets the id and entity ids on the context it is given. Building a fresh
        // instance keeps those changes off the caller's object, so callers must use the returned
        // context.
        AuthnRequestContext _messageContext;
        if (messageContext == null) {
            _messageContext = AuthnRequestContext.builder().build();
        } else {
            // toBuilder().build() yields a new context carrying the caller's values, such as relay
            // state and ForceAuthn.
            _messageContext = messageContext.toBuilder().build();
        }

        return sendMessage(request, response, _messageContext);
    }
}
