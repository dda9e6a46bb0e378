package com.elverel.sitesaml.webapp.onprem.ops;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.Main;
import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

/**
 * Jobs 1 (stop) and 31 (frame options, P3P, firewall) on the program's own settings.
 */
class DefaultSettingsOperationsTest extends AbstractProgramTest {

    @Test
    void soleArgumentStopExitsWithoutStarting() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "stop")
                .redirectErrorStream(true).start();
        try {
            assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(process.exitValue()).isZero();
            assertThat(new String(process.getInputStream().readAllBytes(), UTF_8))
                    .contains("Stopping...").doesNotContain("Starting");
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void framingIsDeniedUnlessTheSiteAllowsEmbedding() {
        String site = UUID.randomUUID().toString();
        m_rest.postForEntity(BASE_URL + "/private/api/siteConfiguration?siteId=" + site, null, String.class);

        ResponseEntity<String> denied = sso(site);
        assertThat(denied.getHeaders().get("X-Frame-Options")).containsExactly("DENY");
        assertThat(denied.getHeaders().getFirst("P3P")).isEqualTo("CP=\"NON\"");

        m_rest.exchange(RequestEntity.post(URI.create(BASE_URL + "/private/api/setAllowEmbeddedAuthentication?siteId="
                + site)).contentType(MediaType.APPLICATION_JSON).body("true"), String.class);
        assertThat(sso(site).getHeaders()).doesNotContainKey("X-Frame-Options");
    }

    @Test
    void firewallRejectionIsABadRequest() {
        assertThat(m_rest.getForEntity(URI.create(BASE_URL + "/public/keepAlive"), String.class)
                .getStatusCodeValue()).isEqualTo(200);
        assertThat(m_rest.getForEntity(URI.create(BASE_URL + "/public;x=1/keepAlive"), String.class)
                .getStatusCodeValue()).isEqualTo(400);
    }

    /** Posts an unsigned AuthnRequest of the sample SP that names the site in its extensions. */
    private ResponseEntity<String> sso(String site) {
        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\""
                + " Destination=\"" + BASE_URL + "/public/idp/SSO\" AssertionConsumerServiceURL=\"http://localhost:9090/sp/acs\">"
                + "<saml:Issuer>http://localhost:9090/sp/metadata</saml:Issuer><md:Extensions>"
                + "<s:siteLuid xmlns:s=\"urn:tableau:sitesaml\">" + site + "</s:siteLuid></md:Extensions></samlp:AuthnRequest>";
        String body = "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(request.getBytes(UTF_8)), UTF_8);
        return m_rest.exchange(RequestEntity.post(URI.create(BASE_URL + "/public/idp/SSO"))
                .contentType(MediaType.APPLICATION_FORM_URLENCODED).body(body), String.class);
    }
}
