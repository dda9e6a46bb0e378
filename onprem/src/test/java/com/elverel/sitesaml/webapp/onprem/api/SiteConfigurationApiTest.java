/*
 * Runs the site SAML configuration endpoints from end to end through the inherited HTTP helpers,
 * and each test works on its own random site id. Sites are created, read, changed by setter
 * endpoints, given or cleared of IdP metadata, copied and moved. Most steps check both the JSON
 * the call returns and what a later GET or the admin log shows, so a write must really be stored
 * and not only echoed back. The admin log comes back newest first, so index 0 is always the most
 * recent action.
 */
package com.elverel.sitesaml.webapp.onprem.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

/**
 * The site SAML configuration API and the admin log.
 */
class SiteConfigurationApiTest extends AbstractAdminApiTest {

    /**
     * Covers a site's whole life: create derives its URLs from BASE_URL and the site id, starts
     * disabled with no IdP certificates and issues an SP certificate; a second POST must return
     * the same stored site instead of making a new one; delete removes it and logs the deletion.
     */
    @Test
    void createReadAndDeleteSite() throws Exception {
        UUID site = UUID.randomUUID();
        // The site id goes only in the query string and the body is null, so creation needs
        // nothing but the id.
        ResponseEntity<String> created = post("siteConfiguration?siteId=" + site, null);
        assertThat(created.getStatusCodeValue()).isEqualTo(200);
        JsonNode configuration = json(created);
        // For site id X the entity id must be exactly BASE_URL + "/public/sp/metadata/X", and the
        // ACS location must be BASE_URL + "/public/sp/SSO/X".
        assertThat(configuration.path("spEntityId").asText()).isEqualTo(BASE_URL + "/public/sp/metadata/" + site);
        assertThat(configuration.path("acsLocation").asText()).isEqualTo(BASE_URL + "/public/sp/SSO/" + site);
        assertThat(configuration.path("enabled").asBoolean()).isFalse();
        assertThat(configuration.path("idpCertificates")).isEmpty();

        // a fresh SP key and certificate were generated for the site
        byte[] der = m_rest.getForObject(configuration.path("spCertificateUrl").asText(), byte[].class);
        // The certificate is downloaded as DER bytes and parsed with the platform's X.509 factory;
        // its subject must name the site and its RSA modulus must be 4096 bits.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        assertThat(certificate.getSubjectX500Principal().getName()).contains("CN=" + site);
        // The cast throws ClassCastException, not an assertion failure, if the generated key is
        // not RSA.
        assertThat(((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength()).isEqualTo(4096);

        // POST again returns the stored site; GET reads it
        assertThat(json(post("siteConfiguration?siteId=" + site, null))).isEqualTo(configuration);
        assertThat(json(get("siteConfiguration?siteId=" + site))).isEqualTo(configuration);

        assertThat(call(HttpMethod.DELETE, "siteConfiguration?siteId=" + site, null).getStatusCodeValue()).isEqualTo(200);
        // After the delete the site is gone, but its admin log can still be read by site id below.
        assertThat(get("siteConfiguration?siteId=" + site).getStatusCodeValue()).isEqualTo(404);
        JsonNode log = json(get("adminLog?siteId=" + site));
        assertThat(log.get(0).path("message").asText()).isEqualTo("SAML configuration deleted");
        assertThat(log.get(0).path("logLevel").asText()).isEqualTo("INFO");
        assertThat(log.get(0).path("siteId").asText()).isEqualTo(site.toString());
    }

    /**
     * Validation problems come back as validationMessages inside a normal JSON result, not as an
     * error status, and the siteId parameter is optional: only the first call sends one. The last
     * argument of idpMetadata is the RSA key length, as the weak-key message shows.
     */
    @Test
    void validateEntityDescriptorReportsProblems() throws Exception {
        JsonNode valid = json(post("validateEntityDescriptor?siteId=" + UUID.randomUUID(),
                xml(idpMetadata("https://idp.test/valid", "https://idp.test/sso", true, 2048))));
        assertThat(valid.path("identityProviderEntityId").asText()).isEqualTo("https://idp.test/valid");
        // Only the length of authenticatedBy is checked, not its content.
        assertThat(valid.path("authenticatedBy").asText()).hasSize(128);
        assertThat(valid.path("validationMessages")).isEmpty();

        JsonNode insecure = json(post("validateEntityDescriptor",
                xml(idpMetadata("https://idp.test/insecure", "http://idp.test/sso", false, 2048))));
        // containsExactly depends on order: with the third argument false and an http SSO URL, the
        // logout finding comes first, followed by two INSECURE_ENDPOINT entries.
        assertThat(kinds(insecure)).containsExactly("LOGOUT_NOT_SUPPORTED", "INSECURE_ENDPOINT", "INSECURE_ENDPOINT");
        // The second message, index 1, carries the offending URL itself as its text.
        assertThat(insecure.path("validationMessages").get(1).path("message").asText()).isEqualTo("http://idp.test/sso");

        JsonNode weakKey = json(post("validateEntityDescriptor",
                xml(idpMetadata("https://idp.test/weak", "https://idp.test/sso", true, 1024))));
        // A 1024-bit key gives exactly one GENERIC message, and its text holds the length.
        assertThat(kinds(weakKey)).containsExactly("GENERIC");
        assertThat(weakKey.path("validationMessages").get(0).path("message").asText())
                .isEqualTo("RSA key has insufficient length: 1024");

        // Input that is not XML still gets a normal result: one GENERIC message, and the entity id
        // is an explicit JSON null.
        JsonNode unparsable = json(post("validateEntityDescriptor", xml("not xml")));
        assertThat(kinds(unparsable)).containsExactly("GENERIC");
        // Jackson's path() gives a MissingNode, whose isNull() is false, when the field is absent,
        // so this requires the field to be present and set to null.
        assertThat(unparsable.path("identityProviderEntityId").isNull()).isTrue();
    }

    /**
     * configureIdP reads the entityDescriptor form field and stores the certificates, the SSO URL
     * and the validation result; clearIdP empties the certificate list and nulls the other two.
     * Both actions are logged, and the log is checked for order and for its limit parameter.
     */
    @Test
    void configureAndClearIdPAreLoggedNewestFirst() throws Exception {
        UUID site = site();
        // The same form map is reused further down; set replaces its single entityDescriptor value
        // instead of adding a second one.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("entityDescriptor", idpMetadata("https://idp.test/" + site, "https://idp.test/sso", true, 2048));
        JsonNode configured = json(post("configureIdP?siteId=" + site, form));
        assertThat(configured.path("idpCertificates")).hasSize(1);
        assertThat(configured.path("idpSingleSignOnUrl").asText()).isEqualTo("https://idp.test/sso");
        assertThat(configured.path("entityDescriptorValidationResult").path("identityProviderEntityId").asText())
                .isEqualTo("https://idp.test/" + site);
        // The stored site must equal the configure response field for field.
        assertThat(json(get("siteConfiguration?siteId=" + site))).isEqualTo(configured);

        JsonNode cleared = json(post("clearIdP?siteId=" + site, null));
        assertThat(cleared.path("idpCertificates")).isEmpty();
        assertThat(cleared.path("idpSingleSignOnUrl").isNull()).isTrue();
        assertThat(cleared.path("entityDescriptorValidationResult").isNull()).isTrue();

        JsonNode log = json(get("adminLog?siteId=" + site));
        assertThat(log.get(0).path("message").asText()).isEqualTo("SAML IdP metadata for site removed");
        assertThat(log.get(1).path("message").asText())
                .startsWith("Uploaded SAML IdP entity descriptor").contains("https://idp.test/" + site);
        // Index 0 may have the same timestamp as index 1, because both writes can land in the same
        // clock tick; only a decrease fails.
        assertThat(log.get(0).path("timestamp").asLong()).isGreaterThanOrEqualTo(log.get(1).path("timestamp").asLong());
        // limit caps the number of entries returned, here to one of the two or more lines written
        // above.
        assertThat(json(get("adminLog?limit=1&siteId=" + site))).hasSize(1);

        // metadata without an IdP SSO descriptor is stored with its validation result, and the site still reads
        form.set("entityDescriptor", StreamUtils.copyToString(
                new ClassPathResource("local/sp-metadata.xml").getInputStream(), StandardCharsets.UTF_8));
        // Metadata with no IdP SSO descriptor is accepted, not refused: the site is stored with an
        // empty certificate list, and a GET must return the same JSON.
        JsonNode spMetadata = json(post("configureIdP?siteId=" + site, form));
        assertThat(spMetadata.path("idpCertificates")).isEmpty();
        assertThat(json(get("siteConfiguration?siteId=" + site))).isEqualTo(spMetadata);

        // lines of the default identity provider's site are not stored
        UUID defaultSite = UUID.fromString("00000000-0000-0000-0000-000000000000");
        // The delete's status is not checked here; only the empty log below matters.
        call(HttpMethod.DELETE, "siteConfiguration?siteId=" + defaultSite, null);
        assertThat(json(get("adminLog?siteId=" + defaultSite))).isEmpty();
    }

    /**
     * Each setter returns the updated site. setSiteAttributeMapping takes a JSON object,
     * setAuthenticationTypeForEmbedded takes a JSON string literal, and
     * setAllowEmbeddedAuthentication takes a bare JSON boolean. The stored site is then read back
     * to show that all four changes persisted together.
     */
    @Test
    void settersChangeTheSite() {
        UUID site = site();
        JsonNode mapping = json(post("setSiteAttributeMapping?siteId=" + site,
                "{\"emailMapping\":\"mail\",\"useFullName\":true,\"fullNameMapping\":\"cn\"}"));
        assertThat(mapping.path("emailMapping").asText()).isEqualTo("mail");
        assertThat(json(post("setEnabled?enabled=true&siteId=" + site, null)).path("enabled").asBoolean()).isTrue();
        // The body "\"OIDC\"" includes the quotes, making it a JSON string; without them it would
        // not parse as a string value.
        assertThat(json(post("setAuthenticationTypeForEmbedded?siteId=" + site, "\"OIDC\""))
                .path("authenticationTypeForEmbedded").asText()).isEqualTo("OIDC");
        assertThat(json(post("setAllowEmbeddedAuthentication?siteId=" + site, "true"))
                .path("allowEmbeddedAuthentication").asBoolean()).isTrue();

        JsonNode stored = json(get("siteConfiguration?siteId=" + site));
        // The stored mapping must equal the returned one in full, including useFullName and
        // fullNameMapping.
        assertThat(stored.path("attributeMapping")).isEqualTo(mapping);
        assertThat(stored.path("attributeMapping").path("fullNameMapping").asText()).isEqualTo("cn");
        assertThat(stored.path("enabled").asBoolean()).isTrue();
        assertThat(stored.path("authenticationTypeForEmbedded").asText()).isEqualTo("OIDC");
        assertThat(stored.path("allowEmbeddedAuthentication").asBoolean()).isTrue();

        // no body leaves the type to the user's choice
        assertThat(json(post("setAuthenticationTypeForEmbedded?siteId=" + site, null))
                .path("authenticationTypeForEmbedded").isNull()).isTrue();
        // Turning the site off writes a log line, and as the newest line it is at index 0.
        assertThat(json(post("setEnabled?enabled=false&siteId=" + site, null)).path("enabled").asBoolean()).isFalse();
        assertThat(json(get("adminLog?siteId=" + site)).get(0).path("message").asText())
                .isEqualTo("SAML authentication disabled for site");
    }

    /**
     * For a site id that was never created, GET and every setter return 404, the setters with the
     * message "Site not found." A copy from an unknown source is a 404. A move from an unknown
     * source is instead a 204 with no Location header.
     */
    @Test
    void unknownSiteIsNotFound() {
        String unknown = "siteId=" + UUID.randomUUID();
        assertThat(get("siteConfiguration?" + unknown).getStatusCodeValue()).isEqualTo(404);
        assertError(post("setEnabled?enabled=true&" + unknown, null), 404, "Site not found.");
        assertError(post("setAuthenticationTypeForEmbedded?" + unknown, "\"SAML\""), 404, "Site not found.");
        assertError(post("setAllowEmbeddedAuthentication?" + unknown, "true"), 404, "Site not found.");

        String unknownPair = "sourceSiteId=" + UUID.randomUUID() + "&targetSiteId=" + UUID.randomUUID();
        assertError(post("siteConfiguration/copy?" + unknownPair, null), 404, "Source site doesn't exist");
        ResponseEntity<String> noMove = post("siteConfiguration/move?" + unknownPair, null);
        assertThat(noMove.getStatusCodeValue()).isEqualTo(204);
        assertThat(noMove.getHeaders().getLocation()).isNull();
    }

    /**
     * Copy keeps the authentication domain and the OIDC settings, but the SP entity id is rebuilt
     * for the target id. It answers 201 with a Location pointing at the target. Move answers 301,
     * and afterwards only the target exists. Copying or moving onto an existing target answers
     * 409.
     */
    @Test
    void copyAndMoveSiteWithItsOidcSettings() {
        UUID site = site();
        // The OIDC settings are stored before the copy, so the copy's OIDC read-back below can
        // show that they came along.
        assertThat(call(HttpMethod.PUT, "oidc?siteId=" + site, "{\"enabled\":true,\"knownProviderAlias\":\"mock\"}")
                .getStatusCodeValue()).isEqualTo(200);
        String domain = json(get("siteConfiguration?siteId=" + site)).path("authenticationDomainId").asText();

        UUID copy = UUID.randomUUID();
        ResponseEntity<String> copied = post("siteConfiguration/copy?sourceSiteId=" + site + "&targetSiteId=" + copy, null);
        assertThat(copied.getStatusCodeValue()).isEqualTo(201);
        assertThat(copied.getHeaders().getLocation()).hasToString(API + "siteConfiguration?siteId=" + copy);
        JsonNode copiedSite = json(get("siteConfiguration?siteId=" + copy));
        assertThat(copiedSite.path("authenticationDomainId").asText()).isEqualTo(domain);
        assertThat(copiedSite.path("spEntityId").asText()).endsWith(copy.toString());
        assertThat(json(get("oidc?siteId=" + copy)).path("knownProviderAlias").asText()).isEqualTo("mock");
        // The source still exists, so this 409 is caused only by the target already existing.
        assertError(post("siteConfiguration/copy?sourceSiteId=" + site + "&targetSiteId=" + copy, null),
                409, "Target site already exists");

        UUID moved = UUID.randomUUID();
        ResponseEntity<String> move = post("siteConfiguration/move?sourceSiteId=" + copy + "&targetSiteId=" + moved, null);
        assertThat(move.getStatusCodeValue()).isEqualTo(301);
        assertThat(move.getHeaders().getLocation()).hasToString(API + "siteConfiguration?siteId=" + moved);
        assertThat(get("siteConfiguration?siteId=" + copy).getStatusCodeValue()).isEqualTo(404);
        assertThat(json(get("siteConfiguration?siteId=" + moved)).path("authenticationDomainId").asText()).isEqualTo(domain);
        // The first site was never moved and is still present, so the 409 here again comes from
        // the existing target.
        assertError(post("siteConfiguration/move?sourceSiteId=" + site + "&targetSiteId=" + moved, null),
                409, "Target site already exists");
    }

    /**
     * Returns the kind of each message in response order; when validationMessages is missing,
     * path() yields an empty MissingNode and the list stays empty.
     */
    private static List<String> kinds(JsonNode result) {
        List<String> kinds = new ArrayList<>();
        result.path("validationMessages").forEach(message -> kinds.add(message.path("kind").asText()));
        return kinds;
    }
}
