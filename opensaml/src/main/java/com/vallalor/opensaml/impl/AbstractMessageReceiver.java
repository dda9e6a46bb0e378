package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.MessageLogger;
import com.vallalor.opensaml.ParserAndUnmarshaller;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.SAMLPairingMapper;
import com.vallalor.opensaml.util.SAMLUtils;

import java.time.Duration;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base class for receivers of inbound SAML messages */
abstract class AbstractMessageReceiver<
        MessageType extends SAMLObject,
        MessageContextType extends AbstractMessageContext<MessageType>,
        LocalEndpointType extends Endpoint> {

    /**
     * @return Class of the inbound message type this AbstractMessageReceiver is
     *         handling
     */
    abstract Class<MessageType> getMessageClass();
    /**
     * This selects which endpoints of the local role descriptor a signed message's Destination
     * must match.
     */
    abstract Class<LocalEndpointType> getLocalEndpointClass();

    private static final Logger log = LoggerFactory
            .getLogger(AbstractMessageReceiver.class);

    private static final String REQUEST_PARAM_SAML_REQUEST = "SAMLRequest";
    private static final String REQUEST_PARAM_SAML_RESPONSE = "SAMLResponse";

    /** Common SAML message logging functionality */
    @NonNull
    private final MessageLogger messageLogger;

    /**
     * Parses incoming SAML message bytes and unmarshalls them to the
     * corresponding OpenSAML object.
     */
    @NonNull
    private final ParserAndUnmarshaller parserAndUnmarshaller;

    @NonNull
    private final SAMLPairingMapper pairingMapper;

    // Messages must have valid signatures by default; turning this off is
    // dangerous
    private boolean requireSignature = true;

    // The maximum allowable skew in the clocks of different machines in the SAML
    // pairing, used to validate the message IssueInstant
    Duration maxClockSkew = Duration.ofMinutes(5);

    /**
     * Receives, parses and validates a SAML message, then creates its message
     * context.
     *
     * @throws RuntimeException if the message is missing or fails validation
     */
    protected MessageContextType receiveMessage(HttpServletRequest request) {
        Optional<MessageType> maybeMessage = extractSAMLMessage(request);
        if (!maybeMessage.isPresent()) {
            throw new RuntimeException("SAML message could not be extracted from HTTP request");
        }
        MessageType message = maybeMessage.get();

        // The Issuer is used to look up the pairing this message corresponds to
        String issuerEntityId = getIssuerEntityId(message);

        // The issuer may be null here, and the mapper is still called with it.
        SAMLPairing pairing = pairingMapper.apply(request, null, issuerEntityId);

        // The HTTP request URL must match the Destination attribute
        String recipientUri = SAMLUtils.getRequestURLForValidatingDestination(
                request);
        // The binding must match the binding of a configured local endpoint of
        // getLocalEndpointClass().
        String binding = getRequestBinding(request);

        // Logging happens before any validation, so rejected messages are logged too.
        messageLogger.logMessage(pairing, Issuance.REMOTE, message, recipientUri,
                binding);

        // This is checked after the message is logged and before any signature work.
        if (pairing.getLocalPrivateCredentials().isEmpty())
            throw new IllegalArgumentException(
                    "localPrivateCredentials may not be empty");

        boolean hasValidSignature = new SignatureHelper(pairing)
                .hasValidSignature(request, message);

        //
        // General validation checks
        //

        if (hasValidSignature) {
            log.debug("Message has a valid signature");
        } else if (requireSignature) {
            throw new RuntimeException("Message does not have a valid signature");
        } else {
            log.debug("Message does not have a valid signature (not required)");
        }

        // The Destination attribute must match the HTTP request URL...
        if (hasValidSignature) {
            String destination = getDestination(message);

            if (null == destination) {
                throw new RuntimeException("Message Destination not specified");
            } else if (!destination.equals(recipientUri)) {
                throw new RuntimeException("Message Destination " + destination
                        + " doesn't match HTTP request URL " + recipientUri);
            }

            // ... and Binding/Location pair must match a configured local endpoint.
            if (!SAMLUtils.getEndpoints(pairing.getLocalRoleDescriptor(),
                    getLocalEndpointClass())
                    .filter(endpoint -> binding.equals(endpoint.getBinding()))
                    .anyMatch(endpoint -> destination.equals(
                            endpoint.getLocation()))) {
                throw new RuntimeException("Message Destination " + destination
                        + " doesn't match Location of any configured "
                        + getLocalEndpointClass().getSimpleName());
            }
        }

        // Message Issuer must match the entity ID of the configured remote entity
        if (issuerEntityId != null
                && !issuerEntityId.equals(pairing.getRemoteEntityId())) {
            throw new RuntimeException("Message Issuer " + issuerEntityId
                    + " doesn't match EntityID of configured remote EntityDescriptor "
                    + pairing.getRemoteEntityId());
        }

        // A message that is neither a request nor a response has no IssueInstant, so it fails
        // here.
        validateClockSkew(getIssueInstant(message));

        // Perform any custom validation.
        performAdditionalValidation(pairing, request, message, hasValidSignature);

        //
        // Message has passed validation, create request/response Context
        //

        return createMessageContext(pairing, request, message, getRelayState(request));
    }

    /**
     * Performs clock skew validation against provided instant, and it must be
     * non-null.
     */
    void validateClockSkew(DateTime instant) {
        if (instant == null)
            throw new RuntimeException("No reference to validate clock skew");
        DateTime now = new DateTime();

        // Both bounds are inclusive. With a 5 minute skew and now at 12:00:00, instants from
        // 11:55:00 through 12:05:00 pass.
        if (instant.isBefore(now.minus(maxClockSkew.toMillis()))
                || instant.isAfter(now.plus(maxClockSkew.toMillis()))) {
            throw new RuntimeException(
                    "Reference instant is not within maxClockSkew from now");
        }
    }

    /**
     * Extracts the Destination value from a request or response message; null if
     * the message is neither.
     */
    private String getDestination(MessageType message) {
        if (message instanceof StatusResponseType)
            return ((StatusResponseType) message).getDestination();
        if (message instanceof RequestAbstractType)
            return ((RequestAbstractType) message).getDestination();

        return null;
    }

    /** Extracts Issuer entity ID from inbound message. */
    private String getIssuerEntityId(MessageType message) {
        Issuer issuer = null;

        if (message instanceof StatusResponseType)
            issuer = ((StatusResponseType) message).getIssuer();
        if (message instanceof RequestAbstractType)
            issuer = ((RequestAbstractType) message).getIssuer();

        if (issuer == null)
            return null;

        // Issuer must have no format specified, or
        // format=urn..nameid-format:entity
        String format = issuer.getFormat();
        // A non-entity Format yields null rather than an error. The pairing is then looked up with
        // a null issuer, and the Issuer check is skipped.
        if (format != null)
            if (!format.equals(
                    "urn:oasis:names:tc:SAML:2.0:nameid-format:entity")) {
                return null;
            }

        return issuer.getValue();
    }

    /** Extracts IssueInstant from inbound message. */
    private DateTime getIssueInstant(MessageType message) {
        if (message instanceof StatusResponseType)
            return ((StatusResponseType) message).getIssueInstant();
        if (message instanceof RequestAbstractType)
            return ((RequestAbstractType) message).getIssueInstant();

        return null;
    }

    /**
     * @return SAMLRequest or SAMLResponse depending on whether the given Message
     *         is a request or response, and in the circumstance that this is
     *         unclear, depending on which parameter is present or not.
     */
    private static String getParameterName(HttpServletRequest request,
            Class<?> clazz) {
        // The expected message class decides which parameter is read. The presence of a parameter
        // matters only for types that are neither requests nor responses, and then SAMLRequest
        // wins when both are present.
        if (RequestAbstractType.class.isAssignableFrom(clazz))
            return REQUEST_PARAM_SAML_REQUEST;
        if (StatusResponseType.class.isAssignableFrom(clazz))
            return REQUEST_PARAM_SAML_RESPONSE;

        if (request.getParameter(REQUEST_PARAM_SAML_REQUEST) != null)
            return REQUEST_PARAM_SAML_REQUEST;

        return REQUEST_PARAM_SAML_RESPONSE;
    }

    /**
     * Returns null when RelayState is absent. The value is passed through without validation.
     */
    protected String getRelayState(HttpServletRequest request) {
        return request.getParameter("RelayState");
    }

    /**
     * Extract the SAML message from the HTTP request, caching the result on the
     * request to avoid parsing more than once.
     */
    private Optional<MessageType> extractSAMLMessage(HttpServletRequest request) {
        // Include class of expected message in name to avoid returning parse of the
        // wrong message
        final String cacheKey = AbstractMessageReceiver.class.getName() + ":"
                + getMessageClass().getName();

        // The unchecked cast relies on the cache key including the message class. A cached
        // Optional.empty() is returned as-is, while null means nothing has been extracted yet.
        Optional<MessageType> cached = (Optional<MessageType>) request.getAttribute(
                cacheKey);
        if (cached != null)
            return cached;

        Optional<MessageType> extracted = doExtractSAMLMessage(request);
        request.setAttribute(cacheKey, extracted);
        return extracted;
    }

    private Optional<MessageType> doExtractSAMLMessage(
            HttpServletRequest request) {
        String parameterName = getParameterName(request, getMessageClass());
        String messageBase64 = request.getParameter(parameterName);
        // A missing or empty parameter yields empty, which receiveMessage turns into an exception.
        if (StringUtils.isEmpty(messageBase64)) {
            return Optional.empty();
        }

        byte[] messageXml = SAMLUtils.base64Decode(messageBase64);
        // The Redirect binding carries deflated XML. POST bindings carry plain base64.
        if (request.getMethod().equals("GET"))
            messageXml = SAMLUtils.samlInflate(messageXml);

        MessageType message = SAMLUtils.cast(
                parserAndUnmarshaller.parseAndUnmarshall(messageXml),
                getMessageClass());

        return Optional.of(message);
    }

    /**
     * @return the SAML Binding URN string for given request
     */
    private static String getRequestBinding(HttpServletRequest request) {
        if ("GET".equals(request.getMethod()))
            return SAMLConstants.SAML2_REDIRECT_BINDING_URI;

        if ("POST".equals(request.getMethod())) {
            // A SigAlg parameter on a POST marks the SimpleSign binding.
            if (request.getParameter("SigAlg") != null)
                return SAMLConstants.SAML2_POST_SIMPLE_SIGN_BINDING_URI;

            return SAMLConstants.SAML2_POST_BINDING_URI;
        }

        // This runs before logging in receiveMessage, so requests with other methods are rejected
        // without being logged.
        throw new RuntimeException("Unsupported binding");
    }

    /**
     * Creates the request/response context for a message that has passed
     * validation
     */
    abstract MessageContextType createMessageContext(
            SAMLPairing pairing,
            HttpServletRequest request, MessageType message, String relayState);

    /**
     * Perform any additional SAML message validation. The default implementation
     * does nothing.
     *
     * @param hasValidSignature If the message has a valid signature.
     *
     * @throws RuntimeException on any unmet requirement
     */
    void performAdditionalValidation(SAMLPairing pairing,
            HttpServletRequest request, MessageType message,
            boolean hasValidSignature) {
    }

    public AbstractMessageReceiver(@NonNull MessageLogger messageLogger,
            @NonNull ParserAndUnmarshaller parserAndUnmarshaller,
            @NonNull SAMLPairingMapper pairingMapper) {
        this.messageLogger = messageLogger;
        this.parserAndUnmarshaller = parserAndUnmarshaller;
        this.pairingMapper = pairingMapper;
    }

    /** Users should never disable this in production. Only use for debugging */
    public void setRequireSignature(boolean requireSignature) {
        // This affects only this receiver instance. When it is false, unsigned messages are
        // accepted without the Destination and endpoint checks.
        this.requireSignature = requireSignature;
    }

    public void setMaxClockSkew(Duration maxClockSkew) {
        // Null makes validateClockSkew throw NullPointerException. A negative duration inverts the
        // window, so every instant is rejected.
        this.maxClockSkew = maxClockSkew;
    }
}
