/*
 * Plays the far side of SAML exchanges in tests, holding one entity id, certificate and private
 * key. The builders fill IDs, issue instants and the issuer from that identity, and sign adds an
 * enveloped signature with the peer's key. postEncode and redirectQuery turn a message into an
 * HTTP-POST or HTTP-Redirect value. The static decode, decodeSignedRedirect, verify and parse go
 * the other way, to inspect what the program sends. A message must be signed before it is encoded,
 * since encoding marshals the object as it stands. idpMetadata and spMetadata give the XML the
 * program is configured with, so that it trusts this peer's certificate.
 */
package com.elverel.sitesaml.webapp.onprem;

import com.elverel.sitesaml.core.util.CryptoUtils;
import com.vallalor.opensaml.util.SAMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.io.IOUtils;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.springframework.core.io.ClassPathResource;

/**
 * Plays a SAML peer of the program in the tests (an SP, a site's remote IdP) with OpenSAML and the
 * project's own SAML helpers: builds, signs, encodes, decodes and checks messages.
 */
public final class SamlPeer {
    /**
     * Binding URNs used both in the generated metadata and as an AuthnRequest's ProtocolBinding.
     */
    static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    /** The entity id of the program's sample SP (local/sp-metadata.xml). */
    public static final String SAMPLE_SP = "http://localhost:9090/sp/metadata";

    /**
     * Nothing checks these for null. A peer built with a null certificate and key can still build
     * messages and unsigned redirect queries, but cannot sign them.
     */
    final String m_entityId;
    final X509Certificate m_certificate;
    final PrivateKey m_privateKey;

    public SamlPeer(String entityId, X509Certificate certificate, PrivateKey privateKey) {
        m_entityId = entityId;
        m_certificate = certificate;
        m_privateKey = privateKey;
    }

    /**
     * A peer with a fresh RSA 2048 key and a self-signed certificate.
     */
    static SamlPeer withNewKey(String entityId) throws Exception {
        // Every call makes a new key pair, so two peers under the same entity id sign with
        // different keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        return new SamlPeer(entityId, CryptoUtils.generateSelfSignedCertificate(keyPair, "test-peer"), keyPair.getPrivate());
    }

    Credential credential() {
        return CredentialSupport.getSimpleCredential(m_certificate, m_privateKey);
    }

    String certificateBase64() throws Exception {
        // Plain base64 of the DER bytes, with no PEM header or line breaks, as the X509Certificate
        // metadata element holds it.
        return Base64.getEncoder().encodeToString(m_certificate.getEncoded());
    }

    /**
     * Metadata of this peer as a remote IdP, its SSO and SLO endpoints at base + "/sso", "/slo".
     */
    String idpMetadata(String base, String ssoBinding) throws Exception {
        // Built by string concatenation, so the entity id and base go in unescaped. SLO is always
        // HTTP-POST while SSO takes the given binding, which lets a test switch the program
        // between redirect and POST AuthnRequests.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + m_entityId + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificateBase64()
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + POST + "\" Location=\"" + base + "/slo\"/>"
                + "<md:SingleSignOnService Binding=\"" + ssoBinding + "\" Location=\"" + base + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * Metadata of this peer as an SP with its ACS and SLO endpoints (HTTP-POST).
     */
    String spMetadata(String acs, String slo) throws Exception {
        // Declares WantAssertionsSigned and one ACS at index 0; both endpoints use HTTP-POST.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + m_entityId + "\"><md:SPSSODescriptor WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificateBase64()
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + POST + "\" Location=\"" + slo + "\"/>"
                + "<md:AssertionConsumerService Binding=\"" + POST + "\" Location=\"" + acs + "\" index=\"0\"/>"
                + "</md:SPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * An AuthnRequest of this SP; extensions (urn:tableau:sitesaml local name to value) are optional.
     */
    public AuthnRequest authnRequest(String destination, Map<String, String> extensions) {
        AuthnRequest request = SAMLUtils.buildSAMLObject(AuthnRequest.class);
        init(request, destination);
        // Asks the receiving IdP to answer at the ACS by HTTP-POST.
        request.setProtocolBinding(POST);
        // extensions must not be null; an empty map leaves the request without Extensions. Each
        // entry becomes one element in a fixed namespace with prefix ts, holding a single value.
        // For example, siteLuid mapped to a site id gives one ts:siteLuid element.
        if (!extensions.isEmpty()) {
            request.setExtensions(SAMLUtils.toSAMLExtensions(extensions.entrySet().stream().collect(
                    java.util.stream.Collectors.toMap(
                            e -> new javax.xml.namespace.QName("urn:tableau:sitesaml", e.getKey(), "ts"),
                            e -> java.util.List.of(e.getValue())))));
        }
        return request;
    }

    void init(RequestAbstractType request, String destination) {
        // The leading underscore keeps the ID a valid XML NCName, which cannot start with a digit
        // as a UUID string may.
        request.setID("_" + UUID.randomUUID());
        // The issue instant is the time of building, so a message should be sent soon after; a
        // receiver that checks freshness may refuse an old one.
        request.setIssueInstant(new DateTime());
        request.setDestination(destination);
        request.setIssuer(issuer());
    }

    Issuer issuer() {
        Issuer issuer = SAMLUtils.buildSAMLObject(Issuer.class);
        issuer.setValue(m_entityId);
        return issuer;
    }

    /**
     * A successful Response of this remote IdP with one assertion, signed as a whole (the assertion
     * unsigned); the caller may change it before {@link #sign}.
     */
    Response response(String acs, String audience, String inResponseTo, String nameId, Map<String, String> attributes) {
        Response response = SAMLUtils.buildSAMLObject(Response.class);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setDestination(acs);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        // Success status. A caller wanting a failure can replace it before signing.
        response.setStatus(status(StatusCode.SUCCESS));

        Assertion assertion = SAMLUtils.buildSAMLObject(Assertion.class);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(new DateTime());
        assertion.setIssuer(issuer());
        Subject subject = SAMLUtils.buildSAMLObject(Subject.class);
        NameID name = SAMLUtils.buildSAMLObject(NameID.class);
        name.setValue(nameId);
        subject.setNameID(name);
        SubjectConfirmation confirmation = SAMLUtils.buildSAMLObject(SubjectConfirmation.class);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = SAMLUtils.buildSAMLObject(SubjectConfirmationData.class);
        // Recipient and InResponseTo in the bearer confirmation repeat the response's Destination
        // and InResponseTo, so a consumer that checks either place sees the same values.
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        // The bearer confirmation is valid for five minutes from building.
        data.setNotOnOrAfter(new DateTime().plusMinutes(5));
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        Conditions conditions = SAMLUtils.buildSAMLObject(Conditions.class);
        // The window opens one minute in the past to allow for small clock differences and closes
        // five minutes ahead.
        conditions.setNotBefore(new DateTime().minusMinutes(1));
        conditions.setNotOnOrAfter(new DateTime().plusMinutes(5));
        AudienceRestriction restriction = SAMLUtils.buildSAMLObject(AudienceRestriction.class);
        Audience aud = SAMLUtils.buildSAMLObject(Audience.class);
        // The audience is the SP entity id the assertion is meant for; passing another value lets
        // a test check that the program refuses it.
        aud.setAudienceURI(audience);
        restriction.getAudiences().add(aud);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);
        AuthnStatement authn = SAMLUtils.buildSAMLObject(AuthnStatement.class);
        authn.setAuthnInstant(new DateTime());
        authn.setSessionIndex("idx-" + UUID.randomUUID());
        assertion.getAuthnStatements().add(authn);
        AttributeStatement statement = SAMLUtils.buildSAMLObject(AttributeStatement.class);
        // One Attribute per map entry, each with a single string value. An empty map still adds an
        // empty AttributeStatement.
        attributes.forEach((key, value) -> {
            Attribute attribute = SAMLUtils.buildSAMLObject(Attribute.class);
            attribute.setName(key);
            // Built under the AttributeValue element name with the xs:string schema type, so the
            // value is typed as a string in the XML.
            XSString xs = new XSStringBuilder().buildObject(
                    org.opensaml.saml.saml2.core.AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xs.setValue(value);
            attribute.getAttributeValues().add(xs);
            statement.getAttributes().add(attribute);
        });
        assertion.getAttributeStatements().add(statement);
        // The assertion itself is never signed here; only sign on the whole Response adds a
        // signature that covers it.
        response.getAssertions().add(assertion);
        return response;
    }

    /**
     * Carries only a NameID after the common fields from init, with no SessionIndex.
     */
    LogoutRequest logoutRequest(String destination, String nameId) {
        LogoutRequest request = SAMLUtils.buildSAMLObject(LogoutRequest.class);
        init(request, destination);
        NameID name = SAMLUtils.buildSAMLObject(NameID.class);
        name.setValue(nameId);
        request.setNameID(name);
        return request;
    }

    LogoutResponse logoutResponse(String destination, String inResponseTo) {
        LogoutResponse response = SAMLUtils.buildSAMLObject(LogoutResponse.class);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setDestination(destination);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        response.setStatus(status(StatusCode.SUCCESS));
        return response;
    }

    /**
     * A Status holding just one top-level StatusCode with the given URI, such as
     * StatusCode.SUCCESS.
     */
    static Status status(String code) {
        Status status = SAMLUtils.buildSAMLObject(Status.class);
        StatusCode statusCode = SAMLUtils.buildSAMLObject(StatusCode.class);
        statusCode.setValue(code);
        status.setStatusCode(statusCode);
        return status;
    }

    <T extends SignableSAMLObject> T sign(T message) {
        // Signs in place and returns the same object for chaining; any change made to the message
        // afterwards would break the signature.
        SAMLUtils.sign(message, credential());
        return message;
    }

    /**
     * The HTTP-POST binding value of a message.
     */
    public static String postEncode(XMLObject message) throws Exception {
        // Plain base64 of the marshalled XML, with no deflate, as the HTTP-POST binding carries
        // it.
        return Base64.getEncoder().encodeToString(xml(message));
    }

    /**
     * The HTTP-Redirect binding query string of a message, signed with this peer's key when sign.
     */
    public String redirectQuery(String parameter, XMLObject message, String relayState, boolean sign) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The second argument of Deflater gives raw DEFLATE with no zlib header or checksum, as
        // the HTTP-Redirect binding requires.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            // Closing the deflater at the end of the try block writes the final compressed block;
            // reading bytes before the close would give truncated data.
            deflater.write(xml(message));
        }
        // The base64 text is URL-encoded because it may contain '+', '/' and '='.
        String query = parameter + "=" + encode(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        if (relayState != null) {
            query += "&RelayState=" + encode(relayState);
        }
        if (sign) {
            // The bytes signed are the query built so far, in the binding's order: message,
            // RelayState if given, then SigAlg. Signature is appended last, after the signing.
            query += "&SigAlg=" + encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(m_privateKey);
            signature.update(query.getBytes(StandardCharsets.UTF_8));
            query += "&Signature=" + encode(Base64.getEncoder().encodeToString(signature.sign()));
        }
        return query;
    }

    /**
     * The message as marshalled (and signed), without re-indenting that would break a signature.
     */
    public static byte[] xml(XMLObject message) throws Exception {
        // Serialized from the marshalled DOM without pretty-printing, so a signature made during
        // signing still matches the bytes.
        return SerializeSupport.nodeToString(XMLObjectSupport.marshall(message)).getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Decodes a SAML message from its binding value; inflate for HTTP-Redirect.
     */
    public static <T extends XMLObject> T decode(String base64, boolean inflate) throws Exception {
        // The MIME decoder accepts base64 that is broken into lines, which the basic decoder would
        // reject.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        return parse(inflate ? SAMLUtils.samlInflate(bytes) : bytes);
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T parse(byte[] xml) throws Exception {
        // The cast is unchecked, so a wrong expected type fails at the caller with
        // ClassCastException rather than here.
        return (T) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(xml));
    }

    /**
     * Decodes the message of an HTTP-Redirect URL and checks its query signature with the certificate.
     */
    static <T extends XMLObject> T decodeSignedRedirect(String url, String parameter, X509Certificate signer) throws Exception {
        // The query is everything after the first '?'. The signed part is everything before
        // "&Signature=", so the signature must be the last parameter. The offset 11 is the length
        // of "&Signature=".
        String query = url.substring(url.indexOf('?') + 1);
        String signed = query.substring(0, query.indexOf("&Signature="));
        String signatureValue = URLDecoder.decode(query.substring(query.indexOf("&Signature=") + 11), StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(signer.getPublicKey());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        // A mismatch throws AssertionError naming the URL, so the test fails at this check.
        if (!signature.verify(Base64.getDecoder().decode(signatureValue))) {
            throw new AssertionError("Bad redirect signature on " + url);
        }
        // The value is taken from the signed part, between "parameter=" and the next '&', then
        // URL-decoded, base64-decoded and inflated.
        String value = signed.substring(signed.indexOf(parameter + "=") + parameter.length() + 1).split("&")[0];
        return decode(URLDecoder.decode(value, StandardCharsets.UTF_8), true);
    }

    /**
     * Checks the enveloped XML signature of a message against the certificate.
     */
    public static void verify(SignableSAMLObject message, X509Certificate signer) throws Exception {
        // An unsigned message fails the test here with its element name, instead of a
        // NullPointerException in the validators.
        if (message.getSignature() == null) {
            throw new AssertionError("Unsigned " + message.getElementQName());
        }
        // The profile check of the signature's structure runs before the cryptographic check
        // against the certificate; both throw when they fail.
        new SAMLSignatureProfileValidator().validate(message.getSignature());
        SignatureValidator.validate(message.getSignature(), CredentialSupport.getSimpleCredential(signer, null));
    }

    /**
     * The program's local IdP certificate (local/idp-cert.pem).
     */
    public static X509Certificate localIdpCertificate() throws Exception {
        return CryptoUtils.readCertificateFromPem(IOUtils.toString(
                new ClassPathResource("local/idp-cert.pem").getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * The attributes of an assertion, name to first value.
     */
    public static Map<String, String> attributesOf(Assertion assertion) {
        // Uses only the first AttributeStatement and the first value of each attribute, read from
        // the DOM text, so the assertion must have been parsed or marshalled. It throws
        // IndexOutOfBoundsException when there is no statement, and toMap throws
        // IllegalStateException on a repeated attribute name.
        return assertion.getAttributeStatements().get(0).getAttributes().stream().collect(
                Collectors.toMap(a -> a.getName(), a -> a.getAttributeValues().get(0).getDOM().getTextContent()));
    }

    /**
     * The (first) signing certificate named in a metadata document.
     */
    static X509Certificate certificateOf(EntityDescriptor metadata) throws Exception {
        // Takes the first key of the first role descriptor whatever its use attribute, so a
        // document listing an encryption key first would yield that key.
        String base64 = metadata.getRoleDescriptors().get(0).getKeyDescriptors().get(0).getKeyInfo()
                .getX509Datas().get(0).getX509Certificates().get(0).getValue();
        // MIME-decoded because metadata often wraps base64 certificates over several lines.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    static String statusOf(StatusResponseType response) {
        // The top-level status code URI only; nested codes are ignored.
        return response.getStatus().getStatusCode().getValue();
    }
}
