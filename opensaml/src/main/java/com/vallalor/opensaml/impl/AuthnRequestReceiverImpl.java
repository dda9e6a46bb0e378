/*
 * Accepts SAML AuthnRequests at a local SingleSignOnService endpoint by delegating to the
 * inherited receiveMessage, which this class specializes in three ways. The constructor turns off
 * the base signature requirement. performAdditionalValidation instead demands a valid signature
 * only when the local IdP metadata sets WantAuthnRequestsSigned. createMessageContext turns the
 * pairing, the unmarshalled request and the relay state into an AuthnRequestContext.
 * getMessageClass and getLocalEndpointClass fix the message and endpoint types the inherited
 * receiving logic works with.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.AuthnRequestReceiver;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;

class AuthnRequestReceiverImpl
        extends AbstractMessageReceiver<AuthnRequest, AuthnRequestContext, SingleSignOnService>
        implements AuthnRequestReceiver {
    
    /**
     * Constructor.
     * 
     * @param ml MessageLogger to be used
     * @param pau ParserAndUnmarshaller to be used
     * @param pm SAMLPairingMapper to be used
     */
    AuthnRequestReceiverImpl(
            @NonNull MessageLogger ml, 
            @NonNull ParserAndUnmarshaller pau,
            @NonNull SAMLPairingMapper pm) {
        
        super(ml, pau, pm);
        
        // Unsigned requests must pass the base validation so that the metadata-driven decision in
        // performAdditionalValidation can be made. Without this call the per-IdP
        // WantAuthnRequestsSigned setting would have no effect.
        setRequireSignature(false);
    }

    /** {@inheritDoc} */
    @Override
    public AuthnRequestContext receiveAuthenticationRequest(HttpServletRequest request) {
        return receiveMessage(request);
    }

    /**
     * @see com.vallalor.opensaml.impl.AbstractMessageReceiver#performAdditionalValidation(
     * com.vallalor.opensaml.SAMLPairing, 
     * javax.servlet.http.HttpServletRequest, org.opensaml.saml.common.SAMLObject, boolean)
     */
    @Override
    void performAdditionalValidation(
            SAMLPairing pairing,
            HttpServletRequest request,
            AuthnRequest message,
            boolean hasValidSignature) {
        
        // The base checks run first, so a request they reject never reaches the signing-policy
        // check below.
        super.performAdditionalValidation(pairing, request, message, hasValidSignature);
        
        // The cast assumes the local side of the pairing is an IdP. Any other role descriptor
        // throws ClassCastException here.
        IDPSSODescriptor idp = (IDPSSODescriptor) pairing.getLocalRoleDescriptor();
        // The metadata attribute is a Boolean that may be absent. Null is treated as false, so an
        // IdP descriptor without the attribute accepts unsigned requests.
        boolean wantAuthnRequestsSigned = Optional.ofNullable(
                idp.getWantAuthnRequestsSigned())
                .orElse(false);

        // NOTE: signatures are not required by the base validation here,
        // so we check the pairing settings against whether or not the 
        // message actually was signed.
        if (wantAuthnRequestsSigned && !hasValidSignature) {
            throw new RuntimeException("Signature is required");
        }
    }
    
    /** {@inheritDoc}*/
    @Override
    AuthnRequestContext createMessageContext(
            final SAMLPairing pairing, 
            final HttpServletRequest request,
            final AuthnRequest authnRequest,
            final String relayState) {
        // The incoming request ID becomes the context id, and its extensions are flattened into a
        // multimap.
        return AuthnRequestContext.builder()
                .localEntityId(pairing.getLocalEntityId())
                .remoteEntityId(pairing.getRemoteEntityId())
                .id(authnRequest.getID())
                .relayState(relayState)
                .extensions(SAMLUtils.toMultiMap(authnRequest.getExtensions()))
                .forceAuthN(authnRequest.isForceAuthn())
                .build();
    }

    /**
     * This type is used by the inherited receiving logic as the expected message class.
     */
    @Override
    Class<AuthnRequest> getMessageClass() {
        return AuthnRequest.class;
    }

    @Override
    Class<SingleSignOnService> getLocalEndpointClass() {
        return SingleSignOnService.class;
    }
}
