package com.elverel.sitesaml.webapp.onprem.ops;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

/**
 * Posts an unsigned AuthnRequest of the program's sample SP (local/sp-metadata.xml) to /public/idp/SSO.
 */
final class SamlRequests {

    private SamlRequests() {
    }

    /**
     * @param site the site named in the request's extensions, or null for none
     */
    static ResponseEntity<String> postAuthnRequest(TestRestTemplate rest, String baseUrl, String site) {
        String extensions = site == null ? "" : "<md:Extensions><s:siteLuid xmlns:s=\"urn:tableau:sitesaml\">"
                + site + "</s:siteLuid></md:Extensions>";
        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\""
                + " Destination=\"" + baseUrl + "/public/idp/SSO\" AssertionConsumerServiceURL=\"http://localhost:9090/sp/acs\">"
                + "<saml:Issuer>http://localhost:9090/sp/metadata</saml:Issuer>" + extensions + "</samlp:AuthnRequest>";
        String body = "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(request.getBytes(UTF_8)), UTF_8);
        return rest.exchange(RequestEntity.post(URI.create(baseUrl + "/public/idp/SSO"))
                .contentType(MediaType.APPLICATION_FORM_URLENCODED).body(body), String.class);
    }
}
