/*
 * Checks program behavior under the default settings: the stop argument in a separate JVM,
 * X-Frame-Options and P3P on SSO responses depending on whether the site allows embedding, and a
 * firewall rejection turned into 400. A site can be named either by a parameter or inside an
 * AuthnRequest's metadata Extensions, and both must lift the frame header.
 */
package com.elverel.sitesaml.webapp.onprem.ops;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.Main;
import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;
import com.elverel.sitesaml.webapp.onprem.SamlPeer;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

/**
 * The stop argument, frame options, P3P and the firewall, on the program's own settings.
 */
class DefaultSettingsOperationsTest extends AbstractProgramTest {

    /**
     * Launches the java binary from java.home on the same class path with the single argument
     * stop. It must exit within 60 seconds with status 0, and its merged output must say it is
     * stopping and never that it is starting. destroyForcibly in finally ends a process that
     * hangs.
     */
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

    /**
     * A new site denies framing and sends the P3P header. Once embedding is allowed,
     * X-Frame-Options disappears, whether the site is named through the helper's request or only
     * inside the AuthnRequest Extensions.
     */
    @Test
    void framingIsDeniedUnlessTheSiteAllowsEmbedding() throws Exception {
        String site = UUID.randomUUID().toString();
        m_rest.postForEntity(BASE_URL + "/private/api/siteConfiguration?siteId=" + site, null, String.class);

        ResponseEntity<String> denied = sso(site);
        assertThat(denied.getHeaders().get("X-Frame-Options")).containsExactly("DENY");
        assertThat(denied.getHeaders().getFirst("P3P")).isEqualTo("CP=\"NON\"");

        m_rest.exchange(RequestEntity.post(URI.create(BASE_URL + "/private/api/setAllowEmbeddedAuthentication?siteId="
                + site)).contentType(MediaType.APPLICATION_JSON).body("true"), String.class);
        assertThat(sso(site).getHeaders()).doesNotContainKey("X-Frame-Options");

        // the site named in the metadata namespace's Extensions, by an element in a default namespace
        String sso = BASE_URL + "/public/idp/SSO";
        // The Extensions element is put in just before the closing AuthnRequest tag. If the
        // serialized request used another prefix, replace would change nothing and no site would
        // be named.
        String request = new String(SamlPeer.xml(new SamlPeer(SamlPeer.SAMPLE_SP, null, null).authnRequest(sso, Map.of())), UTF_8)
                .replace("</saml2p:AuthnRequest>", "<md:Extensions xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                        + "<siteLuid xmlns=\"urn:tableau:sitesaml\">" + site + "</siteLuid></md:Extensions></saml2p:AuthnRequest>");
        assertThat(SamlRequests.post(m_rest, sso, Base64.getEncoder().encodeToString(request.getBytes(UTF_8)))
                .getHeaders()).doesNotContainKey("X-Frame-Options");
    }

    @Test
    void firewallRejectionIsABadRequest() {
        assertThat(m_rest.getForEntity(URI.create(BASE_URL + "/public/keepAlive"), String.class)
                .getStatusCodeValue()).isEqualTo(200);
        // Only the ";x=1" in the path differs from the accepted request above, and it must be
        // answered with 400.
        assertThat(m_rest.getForEntity(URI.create(BASE_URL + "/public;x=1/keepAlive"), String.class)
                .getStatusCodeValue()).isEqualTo(400);
    }

    private ResponseEntity<String> sso(String site) throws Exception {
        return SamlRequests.postAuthnRequest(m_rest, BASE_URL, site);
    }
}
