/*
 * Builds the SAML Response sent back to a service provider, adding one Assertion when the response
 * options carry user details. sendResponse hands a rebuilt copy of the options to the inherited
 * sendMessage. customizeMessage, overriding the base sender's hook, assembles the assertion from
 * the pairing, the user details and the provider's assertion consumer endpoint, signs it when the
 * provider's metadata asks for that, and attaches it. The assertion's validity window, its subject
 * confirmation expiry and its conditions all come from one clock reading widened by maxClockSkew.
 * After sending, the issued session is recorded through the user session mapper.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.MessageSender;
import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.ResponseSender;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.SAMLUserDetails;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;
import lombok.Setter;

import org.joda.time.DateTime;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.impl.XSAnyBuilder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResponseSenderImpl
        extends AbstractStatusResponseMessageSender<Response, ResponseContext, AssertionConsumerService>
        implements ResponseSender {
    private static final Logger log = LoggerFactory.getLogger(ResponseSenderImpl.class);
    
    /** Maximum expected time skew between any two machines taking part in the SAML exchange. */
    @Setter Duration maxClockSkew = Duration.ofMinutes(5);
    
    /**
     * Held here as well as being passed to the base constructor, so that sendResponse can record
     * the issued session after the message is sent.
     */
    private final UserSessionMapper sessionMapper;
    
    public ResponseSenderImpl(@NonNull MessageSender messageSender,
            @NonNull MessageLogger messageLogger,
            @NonNull SAMLPairingMapper pairingMapper,
            @NonNull UserSessionMapper sessionMapper) {
        super(messageSender, messageLogger, pairingMapper, sessionMapper);
        this.sessionMapper = sessionMapper;
    }
    
    @Override
    Class<AssertionConsumerService> getRemoteEndpointClass() {
        return AssertionConsumerService.class;
    }

    /**
     * Each map entry becomes one Attribute named by its key, with one AttributeValue per string in
     * the entry's list. An empty list gives an attribute with no values, and an empty map gives an
     * empty list. Output order follows the map's iteration order.
     */
    private List<Attribute> getAttributes(Map<String, List<String>> attributesMap) {
        var attributes = new ArrayList<Attribute>();
        XSAnyBuilder xsAnyBuilder = new XSAnyBuilder(); // Unfortunate builder pattern
        
        for (Map.Entry<String, List<String>> entry : attributesMap.entrySet()) {
            Attribute attribute = SAMLUtils.buildSAMLObject(Attribute.class);
            
            attribute.setName(entry.getKey());
            attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified"); //TODO a bit arbitrary
            
            for (String value : entry.getValue()) {
                // Each value is an xs:anyType element holding the string as plain text content.
                XSAny attributeValue = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
                attributeValue.setTextContent(value);
                attribute.getAttributeValues().add(attributeValue);
            }
            
            attributes.add(attribute);
        }
        
        return attributes;
    }
    
    /**
     * Uses a single clock reading, so that IssueInstant, AuthnInstant, the confirmation expiry and
     * the Conditions window agree with each other.
     */
    private Assertion getAssertion(SAMLPairing pairing,
            String inResponseTo,
            SAMLUserDetails userDetails,
            AssertionConsumerService acs) {
        DateTime now = new DateTime();
        // The window is symmetric: NotOnOrAfter is now + skew and NotBefore is now - skew, which
        // tolerates recipients whose clocks run either ahead or behind.
        DateTime assertionValidUntil = now.plus(maxClockSkew.toMillis());
        DateTime assertionValidSince = now.minus(maxClockSkew.toMillis());
        
        Assertion assertion = new AssertionBuilder().buildObject();
        
        assertion.setID(RANDOM.generateIdentifier());
        assertion.setIssueInstant(now);
        
        Issuer issuer = SAMLUtils.buildSAMLObject(Issuer.class);
        // The issuer is this side's entity ID from the pairing, while the audience set in
        // getConditions is the remote entity ID.
        issuer.setValue(pairing.getLocalEntityId());
        assertion.setIssuer(issuer);
        
        // The ACS location becomes the bearer confirmation's Recipient, and inResponseTo ties the
        // assertion to the request being answered.
        assertion.setSubject(getSubject(userDetails, assertionValidUntil, inResponseTo, acs.getLocation()));
        
        AttributeStatement attributeStatement = SAMLUtils.buildSAMLObject(AttributeStatement.class);
        attributeStatement.getAttributes().addAll(getAttributes(userDetails.getAttributes()));
        assertion.getAttributeStatements().add(attributeStatement);
        
        
        // AuthnInstant is the issue time, not the user's original login time. The session end is
        // optional and comes out of toDateTime as null when the user details carry none.
        assertion.getAuthnStatements().add(
                getAuthnStatement(
                        now,
                        userDetails.getSessionIndex(),
                        toDateTime(userDetails.getSessionNotOnOrAfter()),
                        userDetails));
        
        assertion.setConditions(getConditions(assertionValidUntil, assertionValidSince, pairing.getRemoteEntityId()));
        
        return assertion;
    }

    /**
     * Convert a nullable {@link java.time.Instant Instant} to a <code>@Nullable</code>
     * {@link org.joda.time.DateTime joda.DateTime}.
     * 
     * @param  instant the Instant to convert, which may be <code>null</code>
     * @return the DateTime, or <code>null</code> if the input was null
     */
    private static DateTime toDateTime(@Nullable Instant instant) {
        // Only epoch milliseconds carry over, so any sub-millisecond part of the Instant is
        // dropped.
        return instant == null ? null : new DateTime(instant.toEpochMilli());
    }
    
    private Subject getSubject(SAMLUserDetails userDetails,
            DateTime assertionValidUntil,
            String inResponseTo,
            String recipientEndpoint) {
        Subject subject = SAMLUtils.buildSAMLObject(Subject.class);
        subject.setNameID(SAMLUtils.convertNameID(userDetails.getNameID()));
        
        subject.getSubjectConfirmations().add(getSubjectConfirmation(assertionValidUntil, inResponseTo, recipientEndpoint));
        
        return subject;
    }

    /**
     * With the bearer method, whoever presents the assertion is taken as the subject. The
     * confirmation is therefore bounded by the expiry, the request ID and the recipient endpoint.
     */
    private SubjectConfirmation getSubjectConfirmation(DateTime assertionValidUntil,
            String inResponseTo,
            String recipientEndpoint) {
        SubjectConfirmation confirmation = SAMLUtils.buildSAMLObject(SubjectConfirmation.class);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        
        SubjectConfirmationData subjectConfirmationData = SAMLUtils.buildSAMLObject(SubjectConfirmationData.class);
        subjectConfirmationData.setNotOnOrAfter(assertionValidUntil);
        subjectConfirmationData.setInResponseTo(inResponseTo);
        subjectConfirmationData.setRecipient(recipientEndpoint);
        
        confirmation.setSubjectConfirmationData(subjectConfirmationData);
        
        return confirmation;
    }
    
    private AuthnStatement getAuthnStatement(DateTime now,
            String sessionIndex,
            DateTime sessionNotOnOrAfter,
            SAMLUserDetails userDetails) {
        AuthnStatement authnStatement = SAMLUtils.buildSAMLObject(AuthnStatement.class); 
        
        AuthnContext authnContext = SAMLUtils.buildSAMLObject(AuthnContext.class);
        AuthnContextClassRef authnContextClassRef = SAMLUtils.buildSAMLObject(AuthnContextClassRef.class);
        authnContextClassRef.setAuthnContextClassRef(userDetails.getAuthnContextClassRef());
        authnContext.setAuthnContextClassRef(authnContextClassRef);
        authnStatement.setAuthnContext(authnContext);
        
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex(sessionIndex);
        authnStatement.setSessionNotOnOrAfter(sessionNotOnOrAfter);
        
        return authnStatement;
    }
    
    /**
     * Limits the assertion to a single audience, the remote entity ID, within the same skew window
     * used for the subject confirmation.
     */
    private Conditions getConditions(DateTime assertionValidUntil, DateTime assertionValidSince, String recipientEntityId) {
        Conditions conditions = SAMLUtils.buildSAMLObject(Conditions.class);
        conditions.setNotOnOrAfter(assertionValidUntil);
        conditions.setNotBefore(assertionValidSince);
        
        AudienceRestriction audienceRestriction = SAMLUtils.buildSAMLObject(AudienceRestriction.class);
        Audience audience = new AudienceBuilder().buildObject();
        audience.setAudienceURI(recipientEntityId);
        audienceRestriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(audienceRestriction);

        return conditions;
    }
    
    @Override
    protected void customizeMessage(Response responseMsg, SAMLPairing pairing, ResponseContext responseOptions) {
        super.customizeMessage(responseMsg, pairing, responseOptions);
        SAMLUserDetails userDetails = responseOptions.getUserDetails();
        if (userDetails != null) {
            // The remote role descriptor is treated as a service provider descriptor. The ACS
            // found for the preferred binding supplies the Recipient URL.
            SPSSODescriptor sp = (SPSSODescriptor) pairing.getRemoteRoleDescriptor();
            AssertionConsumerService acs = SAMLUtils.findSupportedEndpoint(sp, AssertionConsumerService.class, getPreferredBinding());
            
            Assertion assertion = getAssertion(pairing,
                    responseOptions.getInResponseTo(),
                    userDetails,
                    acs);

            // A missing WantAssertionsSigned attribute in the metadata counts as false.
            boolean wantAssertionsSigned = Optional.ofNullable(sp.getWantAssertionsSigned()).orElse(false);
            if (wantAssertionsSigned) {
                // Signing happens before the assertion is attached to the Response. If a signature
                // is requested but no local signing credential exists, the whole send fails rather
                // than going out with an unsigned assertion.
                SignatureSigningParameters signatureSigningParameters = SAMLUtils.getSignatureSigningParameters(pairing);
                if (signatureSigningParameters != null) {
                    try {
                        SignatureSupport.signObject(assertion, signatureSigningParameters);
                    } catch (org.opensaml.security.SecurityException | MarshallingException | SignatureException e) {
                        throw new RuntimeException("Unable to sign Assertion", e);
                    }
                } else {
                    log.error("SPSSODescriptor.WantAssertionsSigned is true but local signing credential is absent");
                    throw new RuntimeException("SPSSODescriptor.WantAssertionsSigned is true but local signing credential is absent");
                }
            } else {
                log.debug("SPSSODescriptor.WantAssertionsSigned is absent or false, Assertion will not be signed");
            }
    
            responseMsg.getAssertions().add(assertion);
        }
    }
    
    @Override
    public ResponseContext sendResponse(HttpServletRequest request,
            HttpServletResponse response,
            ResponseContext responseOptions) {
        // Creates the HTTP session, if there is none, while the response is still uncommitted; the
        // servlet API does not allow a new session to be started after the response has been
        // committed.
        request.getSession();

        // toBuilder().build() gives sendMessage a new ResponseContext with the caller's values
        // rather than the caller's own object. The returned context is what gets recorded
        // afterwards.
        ResponseContext asSent = super.sendMessage(request, response, responseOptions.toBuilder().build());
        
        // In the absence of explicit error handling, we'll "optimistically" record the
        // session after the message has already been fully sent to the browser. 
        
        //TODO what if we fail to record?
        
        sessionMapper.apply(request).recordIssuedSession(asSent, Issuance.LOCAL);
        return asSent;
    }
}
