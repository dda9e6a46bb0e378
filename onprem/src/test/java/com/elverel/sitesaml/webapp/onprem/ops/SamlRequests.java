/*
 * Builds an AuthnRequest of the sample SP with SamlPeer, encodes it for the POST binding and sends
 * it as the SAMLRequest form field to the IdP's SSO endpoint.
 */
package com.elverel.sitesaml.webapp.onprem.ops;

import com.elverel.sitesaml.webapp.onprem.SamlPeer;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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
    static ResponseEntity<String> postAuthnRequest(TestRestTemplate rest, String baseUrl, String site) throws Exception {
        String sso = baseUrl + "/public/idp/SSO";
        // A non-null site goes in under the key siteLuid; null passes an empty map.
        return post(rest, sso, SamlPeer.postEncode(new SamlPeer(SamlPeer.SAMPLE_SP, null, null)
                .authnRequest(sso, site == null ? Map.of() : Map.of("siteLuid", site))));
    }

    /**
     * @param request the base64-encoded AuthnRequest
     */
    static ResponseEntity<String> post(TestRestTemplate rest, String sso, String request) {
        // URL-encoding is needed because base64 text holds +, / and =, which a form body would
        // otherwise misread, '+' turning into a space.
        return rest.exchange(RequestEntity.post(URI.create(sso)).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body("SAMLRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8)), String.class);
    }
}
