/*
 * Receives a SAML 2.0 Response at an AssertionConsumerService and turns it into a ResponseContext
 * holding the user's details. The shared message flow comes from the abstract status-response
 * receiver; this class supplies the message and endpoint types and two hooks.
 * performAdditionalValidation decrypts and validates assertions, then rewrites the Response so it
 * holds only the first assertion that passed. createMessageContext reads that assertion at index
 * zero, extracts the NameID, attributes and authentication statement, and records the session for
 * the request. Non-success status codes skip assertion handling in both hooks and yield a context
 * without user details.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.NameID;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.ResponseReceiver;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.SAMLUserDetails;
import com.vallalor.opensaml.StatusCode;
import com.vallalor.opensaml.UserSessionMapper;
import com.vallalor.opensaml.ValidAudiencesCustomization;
import com.vallalor.opensaml.util.SAMLUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.joda.time.DateTime;
import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.ConditionValidator;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.StatementValidator;
import org.opensaml.saml.saml2.assertion.SubjectConfirmationValidator;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.xmlsec.encryption.support.DecryptionException;

@Slf4j
public class ResponseReceiverImpl
        extends AbstractStatusResponseMessageReceiver<Response, ResponseContext, AuthnRequestContext, AssertionConsumerService>
        implements ResponseReceiver {

    @Override
    Class<Response> getMessageClass() {
        return Response.class;
    }

    @Override
    Class<AssertionConsumerService> getLocalEndpointClass() {
        return AssertionConsumerService.class;
    }

    @Override
    Class<AuthnRequestContext> getRequestContextClass() {
        return AuthnRequestContext.class;
    }

    /**
     * A signature on the Response as a whole is made optional here; when it is absent,
     * performAdditionalValidation instead requires each assertion to be signed.
     */
    public ResponseReceiverImpl(@NonNull MessageLogger ml,
                                @NonNull ParserAndUnmarshaller pau,
                                @NonNull SAMLPairingMapper pm,
                                @NonNull UserSessionMapper sm) {
        super(ml, pau, pm, sm);
        setRequireSignature(false);
    }

    /**
     * Groups every attribute value from every attribute statement under its attribute name, so two
     * Attribute elements both named "mail" with one value each yield a single entry holding a
     * two-item list; attributes with no values add no entry.
     */
    private static Map<String, List<String>> getAttributes(Assertion assertion) {
        Map<String, List<String>> attributes = new HashMap<String, List<String>>();
        assertion.getAttributeStatements().forEach(statement ->
                statement.getAttributes().forEach(attribute ->
                        attribute.getAttributeValues().forEach(attributeValue ->
                                attributes.compute(attribute.getName(), (k, v) -> {
                                    if (v == null) {
                                        v = new ArrayList<String>(1);
                                    }

                                    v.add(SAMLUtils.getString(attributeValue));
                                    return v;
                                })
                        )
                )
        );
        return attributes;
    }

    /**
     * Prefers a plain NameID and decrypts an EncryptedID only when no plain one exists; it returns
     * null when the subject has neither, but throws when the assertion has no subject at all.
     */
    private static NameID getNameId(Assertion assertion, Decrypter decrypter) {
        Subject subject = assertion.getSubject();
        if (subject == null) {
            throw new RuntimeException("Assertion is missing a subject");
        }

        if (subject.getNameID() != null) {
            return SAMLUtils.convertNameID(subject.getNameID());
        } else if (subject.getEncryptedID() != null) {
            try {
                org.opensaml.saml.saml2.core.NameID nameID = (org.opensaml.saml.saml2.core.NameID) decrypter.decrypt(subject.getEncryptedID());
                return SAMLUtils.convertNameID(nameID);
            } catch (DecryptionException e) {
                throw new RuntimeException("Unable to decrypt EncryptedID", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true only on VALID; any other result, including indeterminate, is turned into an
     * exception carrying the validator's failure message, which the caller's stream filter
     * catches.
     */
    private static boolean validateAssertion(Assertion assertion, SAML20AssertionValidator validator,
                                             ValidationContext context) throws AssertionValidationException {
        ValidationResult validationResult = validator.validate(assertion, context);
        if (validationResult == ValidationResult.VALID) {
            return true;
        } else {
            throw new AssertionValidationException("Assertion failed validation: " +
                                                   context.getValidationFailureMessage());
        }
    }

    /**
     * Only audience restriction conditions are checked; the allowed audiences come from the
     * validation context built per pairing.
     */
    private Collection<ConditionValidator> conditionValidators = Collections.singletonList(new AudienceRestrictionConditionValidator());
    /**
     * No statement validators are configured, so statements inside an assertion are not checked
     * individually.
     */
    private Collection<StatementValidator> statementValidators = Collections.emptyList();
    /**
     * Bearer confirmation checks stay in force apart from the address check, including the
     * recipient check against the request URL.
     */
    private Collection<SubjectConfirmationValidator> subjectConfirmationValidators =
            Collections.singletonList(
                    new BearerSubjectConfirmationValidator() {
                        // The presenter's address is not checked.
                        protected ValidationResult validateAddress(SubjectConfirmation confirmation, Assertion assertion, ValidationContext context)
                                throws AssertionValidationException {
                            return ValidationResult.VALID;
                        }
                    }
            );

    /**
     * The keys are OpenSAML's SAML 2.0 assertion validation parameter names; the clock skew is
     * passed as milliseconds derived from the inherited maxClockSkew.
     */
    private ValidationContext buildAssertionValidationContext(Set<String> validAudiences,
                                                              String recipientUri,
                                                              boolean requireSignaturesInAssertions,
                                                              CriteriaSet signatureValidationCriteria) {
        val params = new HashMap<String, Object>();
        // Signature validation configuration.
        params.put("saml2.SignatureRequired", requireSignaturesInAssertions);
        // Condition validation parameters.
        params.put("saml2.ClockSkew", maxClockSkew.toMillis());
        params.put("saml2.Conditions.ValidAudiences", validAudiences);
        // Validate the recipient attribute of the SubjectConfirmationData of any bearer confirmations.
        params.put("saml2.SubjectConfirmation.ValidRecipients", Collections.singleton(recipientUri));
        // Set criteria set used to validate the signature.
        params.put("saml2.SignatureValidationCriteriaSet", signatureValidationCriteria);
        return new ValidationContext(params);
    }

    @Override
    void performAdditionalValidation(SAMLPairing pairing, final HttpServletRequest request,
                                     final Response message, boolean hasValidSignature) {
        // The base class checks run first; this method adds assertion-level checks on top of them.
        super.performAdditionalValidation(pairing, request, message, hasValidSignature);

        // Failed responses carry no assertion to validate, and createMessageContext also returns
        // early for them, so nothing is required here.
        if (!StatusCode.TopLevel.SUCCESS.equals(SAMLUtils.toStatusCode(message))) {
            return;
        }

        boolean requireSignaturesInAssertions;
        if (hasValidSignature) {
            log.debug("Response message as a whole had a valid signature, individual assertions need not be signed");
            requireSignaturesInAssertions = false;
        } else {
            log.debug("Response message as a whole did not have a valid signature, individual assertions MUST be signed");
            requireSignaturesInAssertions = true;
        }

        // Trust engine, profile validator and trust criteria all come from the same pairing, so
        // assertions are checked against that pairing's peer.
        SignatureHelper signatureHelper = new SignatureHelper(pairing);

        Decrypter decrypter = DecrypterFactory.getDecrypter(pairing);

        SAML20AssertionValidator validator = new SAML20AssertionValidator(conditionValidators,
                                                                          subjectConfirmationValidators,
                                                                          statementValidators,
                                                                          signatureHelper.getTrustEngine(),
                                                                          signatureHelper.getSignatureProfileValidator());

        // Audiences default to the local entity ID unless the pairing supplies a
        // ValidAudiencesCustomization.
        ValidationContext assertionValidationContext = buildAssertionValidationContext(getValidAudiences(pairing),
                                                                    SAMLUtils.getRequestURLForValidatingDestination(request),
                                                                    requireSignaturesInAssertions,
                                                                    signatureHelper.getTrustBasisCriteria());

        // Plain assertions come before decrypted ones, and because the stream is lazy with
        // findFirst, encrypted assertions are decrypted only when no plain one passes; a
        // decryption failure aborts the whole response rather than skipping that assertion.
        Optional<Assertion> firstValidAssertion =
                Stream.concat(message.getAssertions().stream(),
                              message.getEncryptedAssertions().stream().map(
                                      encryptedAssertion -> {
                                          try {
                                              return decrypter.decrypt(encryptedAssertion);
                                          } catch (DecryptionException e) {
                                              throw new RuntimeException("Unable to decrypt EncryptedAssertion", e);
                                          }
                                      }
                              ).map((decryptedAssertion) -> {
                                  if (log.isDebugEnabled()) {
                                      log.debug("Decrypted assertion: {}", SAMLUtils.prettyPrint(decryptedAssertion));
                                  }

                                  return decryptedAssertion;
                              }))
                              .filter(assertion -> {
                                  try {
                                      validateAssertion(assertion, validator, assertionValidationContext);
                                      return true;
                                  } catch (AssertionValidationException e) {
                                      // An invalid assertion is logged and skipped so a later one
                                      // in the response can still be accepted.
                                      log.error("Ignoring Assertion '" + assertion.getID() + "' due to " + e.toString(), e);
                                      return false;
                                  }
                              })
                              .findFirst();

        // If every assertion fails, or there are none, the response is rejected as a whole.
        final Assertion assertion = firstValidAssertion.orElseThrow(() -> new RuntimeException("Response had no valid Assertions"));

        log.info("Response passed all additional validations");

        // If we managed to get here, we have a single Assertion in the Response that
        // has signature, conditions and subject confirmation validity
        message.getAssertions().clear();
        // Encrypted assertions are cleared too, so the decrypted copy placed below is the only
        // assertion left.
        message.getEncryptedAssertions().clear();

        // This ensures that the validated Assertion is available from the Response when we post process the Response
        message.getAssertions().add(assertion);
    }

    @Override
    public ResponseContext receiveAuthenticationResponse(HttpServletRequest request) {
        // Delegates to the shared receive flow in the base class, which produces the
        // ResponseContext through createMessageContext.
        return receiveMessage(request);
    }

    @Override
    ResponseContext createMessageContext(SAMLPairing pairing, HttpServletRequest request, Response message, String relayState) {
        final Map<QName, List<String>> extensions = SAMLUtils.toMultiMap(message.getExtensions());
        StatusCode.TopLevel statusCode = SAMLUtils.toStatusCode(message);

        val builder = ResponseContext.builder().extensions(extensions)
                                      .id(message.getID())
                                      .inResponseTo(message.getInResponseTo())
                                      .localEntityId(pairing.getLocalEntityId())
                                      .relayState(relayState)
                                      .remoteEntityId(pairing.getRemoteEntityId())
                                      .statusCode(statusCode);
        if (!StatusCode.TopLevel.SUCCESS.equals(statusCode)) {
            log.warn("Response StatusCode is unsuccessful: {}", statusCode);
            // Returns before user details are built and before any session is recorded for the
            // request.
            return builder.build();
        }

        // Index zero is the single validated assertion that performAdditionalValidation left in
        // the list.
        Assertion assertion = message.getAssertions().get(0);

        // Throws the supplied exception when the assertion has no AuthnStatement.
        AuthnStatement authnStatement =
                SAMLUtils.getSingleton(assertion.getAuthnStatements(),
                                       () -> new RuntimeException("Assertion had no AuthnStatements"),
                                       null);

        // A fresh decrypter for the same pairing is needed here because the subject's EncryptedID
        // is only decrypted now, not during validation.
        Decrypter decrypter = DecrypterFactory.getDecrypter(pairing);

        val userDetails = SAMLUserDetails.builder()
                                  .nameID(getNameId(assertion, decrypter))
                                  .attributes(getAttributes(assertion))
                                  .authnInstant(toInstant(authnStatement.getAuthnInstant()))
                                  .sessionIndex(authnStatement.getSessionIndex())
                                  .sessionNotOnOrAfter(toInstant(authnStatement.getSessionNotOnOrAfter()))
                                  .authnContextClassRef(
                                          SAMLUtils.getNestedValue(
                                                  authnStatement,
                                                  AuthnStatement::getAuthnContext,
                                                  AuthnContext::getAuthnContextClassRef,
                                                  AuthnContextClassRef::getAuthnContextClassRef
                                          )
                                  ).build();

        builder.userDetails(userDetails);
        ResponseContext responseContext = builder.build();
        // The session is recorded for the current request only once user details exist, marked as
        // issued by the remote party.
        sessionMapper.apply(request).recordIssuedSession(responseContext, Issuance.REMOTE);
        return responseContext;
    }

    /**
     * Keeps null as null and keeps millisecond precision, so a DateTime at 1500 ms since the epoch
     * becomes Instant.ofEpochMilli(1500).
     */
    private static Instant toInstant(DateTime dateTime) {
        return dateTime == null ? null : Instant.ofEpochMilli(dateTime.getMillis());
    }

    /**
     * With no customization, a pairing whose local entity ID is "sp1" accepts only the audience
     * "sp1".
     */
    private static Set<String> getValidAudiences(SAMLPairing pairing) {
        return pairing.getCustomization(ValidAudiencesCustomization.class)
                      .map(ValidAudiencesCustomization::getValidAudiences)
                      .orElse(Collections.singleton(pairing.getLocalEntityId()));
    }
}
