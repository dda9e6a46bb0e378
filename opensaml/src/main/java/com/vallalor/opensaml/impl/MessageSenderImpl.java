/*
 * Sends an outbound SAML message to a peer endpoint over HTTP by wrapping it in an OpenSAML
 * MessageContext and handing that context to a binding-specific encoder, which writes to the
 * servlet response. sendMessage fills the peer endpoint, binding, relay state and signing
 * subcontexts, signs the XML itself for the POST binding, and then asks getEncoder for an encoder.
 * getEncoder reads the binding URI back out of the same context to choose the Redirect, POST or
 * POST-SimpleSign encoder. The two POST encoders render Velocity templates using the injected
 * engine and the configurable template paths, and subclasses can add template variables through
 * getExtraTemplateVariables. Checked encoding and signing exceptions are rethrown as
 * RuntimeException.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.MessageSender;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.val;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.messaging.encoder.servlet.AbstractHttpServletResponseMessageEncoder;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLBindingContext;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPPostEncoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPPostSimpleSignEncoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;

@RequiredArgsConstructor
public class MessageSenderImpl implements MessageSender {
    /**
     * Velocity engine given to both POST encoders to render their templates; it is the only
     * constructor argument, because the template fields have defaults.
     */
    private final VelocityEngine velocityEngine;

    /**
     * Template id for the HTTP-POST encoder; any replacement set through the setter must be
     * resolvable by velocityEngine, or rendering fails during encode.
     */
    @Setter
    private String postBindingTemplate = "/templates/saml2-post-binding.vm";

    /**
     * Template id for the HTTP-POST-SimpleSign encoder, with the same resolution rule as
     * postBindingTemplate.
     */
    @Setter
    private String postSimpleSignBindingTemplate = "/templates/saml2-post-simplesign-binding.vm";

    /**
     * Builds a fresh context for each call, so nothing is shared between messages; the endpoint's
     * binding alone decides the encoding, and unsupported bindings fail in getEncoder only after
     * the context is built and the message possibly signed.
     */
    @Override
    public void sendMessage(SAMLObject message,
                            @Nullable SignatureSigningParameters signatureSigningParameters,
                            Endpoint peerEndpoint,
                            @Nullable String relayState,
                            final HttpServletRequest request,
                            HttpServletResponse response) {
        val context = new MessageContext<SAMLObject>();
        context.setMessage(message);

        // 1. Use a peer context to indicate the endpoint that will receive this outbound message.
        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        endpointContext.setEndpoint(peerEndpoint);

        // 2. Indicate the binding to use.
        SAMLBindingContext bindingContext = context.getSubcontext(SAMLBindingContext.class, true);
        // getEncoder switches on exactly this URI, so the endpoint's binding attribute must match
        // one of the three supported binding strings.
        bindingContext.setBindingUri(peerEndpoint.getBinding());

        // 3. Add relay state to the context
        if (relayState != null) {
            bindingContext.setRelayState(relayState);
        }

        SecurityParametersContext subcontext = context.getSubcontext(SecurityParametersContext.class, true);
        // A null value is stored as is and means no signing; the Redirect and SimpleSign encoders
        // read their signing parameters from this subcontext while encoding rather than from a
        // signed XML body.
        subcontext.setSignatureSigningParameters(signatureSigningParameters);

        // For the POST binding the XML message itself is signed here, before encoding.
        if (signatureSigningParameters != null && message instanceof SignableSAMLObject &&
                SAMLConstants.SAML2_POST_BINDING_URI.equals(peerEndpoint.getBinding())) {
            try {
                // Signing must happen before encoding because the POST encoder serializes the
                // message as it stands; signObject marshals the object and adds the enveloped
                // signature.
                SignatureSupport.signObject((SignableSAMLObject) message, signatureSigningParameters);
            } catch (org.opensaml.security.SecurityException | MarshallingException | SignatureException e) {
                throw new RuntimeException("Unable to sign " + message.getClass().getSimpleName(), e);
            }
        }

        val encoder = getEncoder(context, request, response);

        try {
            // The encoder must be initialized before encode is called; both failures are wrapped
            // unchecked so callers need not handle OpenSAML exceptions.
            encoder.initialize();
        } catch (ComponentInitializationException e) {
            throw new RuntimeException(e);
        }

        try {
            encoder.encode();
        } catch (MessageEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extension point for adding or replacing template variables in the POST binding templates.
     * Override in subclasses for customizations.
     */
    protected Map<String, Object> getExtraTemplateVariables(HttpServletRequest request) {
        // The default empty map leaves the POST templates with only the variables the OpenSAML
        // encoders supply.
        return Collections.emptyMap();
    }

    /**
     * Chooses and configures an encoder from the binding URI stored in the context; the request is
     * captured only so the POST encoders can pass it to getExtraTemplateVariables at render time.
     */
    private AbstractHttpServletResponseMessageEncoder<SAMLObject> getEncoder(MessageContext<SAMLObject> context,
                                                                             final HttpServletRequest request,
                                                                             HttpServletResponse response) {
        val bindingContext = context.getSubcontext(SAMLBindingContext.class);
        // sendMessage always creates this subcontext, so the check only matters if the context was
        // built elsewhere.
        if (bindingContext == null) {
            throw new RuntimeException("MessageContext doesn't contain a SAMLBindingContext");
        }

        AbstractHttpServletResponseMessageEncoder<SAMLObject> messageEncoder;

        if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(bindingContext.getBindingUri())) {
            messageEncoder = new HTTPRedirectDeflateEncoder();
        } else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(bindingContext.getBindingUri())) {
            HTTPPostEncoder postEncoder = new HTTPPostEncoder() {
                @Override
                protected void populateVelocityContext(final VelocityContext velocityContext,
                                                       final MessageContext<SAMLObject> messageContext,
                                                       final String endpointURL) throws MessageEncodingException {
                    super.populateVelocityContext(velocityContext, messageContext, endpointURL);
                    // Extra variables are put after the standard ones, so a key that matches a
                    // standard variable replaces its value in the rendered form.
                    getExtraTemplateVariables(request).forEach((key, val) -> velocityContext.put(key, val));
                }
            };
            postEncoder.setVelocityEngine(velocityEngine);
            postEncoder.setVelocityTemplateId(postBindingTemplate);
            messageEncoder = postEncoder;
        } else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST-SimpleSign".equals(bindingContext.getBindingUri())) {
            HTTPPostSimpleSignEncoder postSimpleSignEncoder = new HTTPPostSimpleSignEncoder() {
                @Override
                protected void populateVelocityContext(final VelocityContext velocityContext,
                                                       final MessageContext<SAMLObject> messageContext,
                                                       final String endpointURL) throws MessageEncodingException {
                    super.populateVelocityContext(velocityContext, messageContext, endpointURL);
                    getExtraTemplateVariables(request).forEach((key, val) -> velocityContext.put(key, val));
                }
            };
            postSimpleSignEncoder.setVelocityEngine(velocityEngine);
            postSimpleSignEncoder.setVelocityTemplateId(postSimpleSignBindingTemplate);
            messageEncoder = postSimpleSignEncoder;
        } else {
            // Certainly not an exhaustive list of supported bindings...
            throw new RuntimeException("Unsupported binding " + bindingContext.getBindingUri());
        }

        // The encoder writes into this response, so the caller must not have committed it yet.
        messageEncoder.setMessageContext(context);
        messageEncoder.setHttpServletResponse(response);
        return messageEncoder;
    }
}
