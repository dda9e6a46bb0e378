/*
 * Base class for the private API tests, sending requests to the API root through the test's own
 * client, parsing JSON replies into trees and checking the standard JSON error body. A String body
 * is labelled as JSON, while a prepared HttpEntity goes out unchanged, so XML and multipart
 * uploads keep their own headers. site() creates one site with an SP key on first use and keeps
 * its id in a static field that newProgram clears before each test class, so tests in one class
 * share it. idpMetadata builds remote IdP metadata around a newly generated self-signed
 * certificate.
 */
package com.elverel.sitesaml.webapp.onprem.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Calls the private API from loopback as an admin client would: JSON in, JSON out.
 */
abstract class AbstractAdminApiTest extends AbstractProgramTest {

    /**
     * The trailing slash lets callers pass a relative path such as a resource name plus its query
     * string.
     */
    protected static final String API = BASE_URL + "/private/api/";

    /**
     * One shared mapper, used both to parse responses and to convert trees into plain collections.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One site with a generated SP key, shared by the tests of a class (each class starts its own
     * program): each new site costs an RSA 4096 key.
     */
    private static UUID s_site;

    @BeforeAll
    static void newProgram() {
        // Without this reset, site() would return an id left by an earlier class and skip creating
        // the site in this program.
        s_site = null;
    }

    /**
     * Sends a request to API + path. A String body is sent as JSON, an HttpEntity as it is, other
     * bodies as given.
     */
    protected ResponseEntity<String> call(HttpMethod method, String path, Object body) {
        // A prepared entity already carries its content type, for example from xml() or a
        // multipart map, so it is sent untouched.
        if (body instanceof HttpEntity) {
            return m_rest.exchange(API + path, method, (HttpEntity<?>) body, String.class);
        }
        HttpHeaders headers = new HttpHeaders();
        // Accept is set for every body that is not an entity, including null, so GET and body-less
        // POST calls also ask for JSON.
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        // Only a String gets a JSON content type; a null body goes without one, and any other
        // object is left for the template's message converters to label.
        if (body instanceof String) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return m_rest.exchange(API + path, method, new HttpEntity<>(body, headers), String.class);
    }

    protected ResponseEntity<String> get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    protected ResponseEntity<String> post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    protected static HttpEntity<String> xml(String xml) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        return new HttpEntity<>(xml, headers);
    }

    /**
     * A parse failure becomes an AssertionError that shows the whole response, so the test fails
     * with status and body visible rather than with a checked exception.
     */
    protected static JsonNode json(ResponseEntity<String> response) {
        try {
            return JSON.readTree(response.getBody());
        } catch (Exception e) {
            throw new AssertionError("Not JSON: " + response, e);
        }
    }

    /**
     * Asserts the JSON error of BaseErrorController: the status and the exception's message.
     */
    protected static void assertError(ResponseEntity<String> response, int status, String message) {
        // The response text is attached as the assertion description, so a wrong status also shows
        // the body that came back.
        assertThat(response.getStatusCodeValue()).as(response.toString()).isEqualTo(status);
        JsonNode body = json(response);
        assertThat(body.path("status").asInt()).isEqualTo(status);
        assertThat(body.path("displayableMessage").asText()).isEqualTo(message);
        // Only the presence of these three fields is checked, not their values.
        assertThat(body.has("requestId") && body.has("timestamp") && body.has("error")).isTrue();
    }

    /**
     * The shared site, created through the API on first use.
     */
    protected UUID site() {
        // The first test of a class that needs a site pays for the key, and later tests reuse the
        // id. The id is stored only after the 200 check passes, so a failed creation is tried
        // again on the next call.
        if (s_site == null) {
            UUID site = UUID.randomUUID();
            assertThat(post("siteConfiguration?siteId=" + site, null).getStatusCodeValue()).isEqualTo(200);
            s_site = site;
        }
        return s_site;
    }

    /**
     * Metadata of a remote IdP with a self-signed certificate of the given RSA key size, an SSO
     * endpoint at ssoLocation (Redirect and POST) and, if logout, a Redirect SLO endpoint.
     */
    protected static String idpMetadata(String entityId, String ssoLocation, boolean logout, int keyBits)
            throws Exception {
        // keyBits sets the IdP's RSA key size, which lets tests offer certificates with keys of
        // different sizes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keyBits);
        String certificate = Base64.getEncoder().encodeToString(
                CryptoUtils.generateSelfSignedCertificate(generator.generateKeyPair(), "idp").getEncoded());
        // Shared prefix of the binding URNs, completed below with HTTP-Redirect and HTTP-POST.
        String bindings = "urn:oasis:names:tc:SAML:2.0:bindings:";
        // When logout is true, the SLO endpoint reuses ssoLocation with a /slo suffix and comes
        // before the two SSO endpoints, which share one location.
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + entityId + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + (logout ? "<md:SingleLogoutService Binding=\"" + bindings + "HTTP-Redirect\" Location=\""
                        + ssoLocation + "/slo\"/>" : "")
                + "<md:SingleSignOnService Binding=\"" + bindings + "HTTP-Redirect\" Location=\"" + ssoLocation + "\"/>"
                + "<md:SingleSignOnService Binding=\"" + bindings + "HTTP-POST\" Location=\"" + ssoLocation + "\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }
}
