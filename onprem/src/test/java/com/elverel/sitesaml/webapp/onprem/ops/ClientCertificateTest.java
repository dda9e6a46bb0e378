/*
 * Starts the program with TLS, asking for (but not requiring) client certificates, with a private
 * address pattern that matches nothing and a plain HTTP port that redirects to HTTPS. client
 * builds an HttpClient that trusts trust.p12 and, when asked, presents the key from client.p12, so
 * the tests can compare the same request with and without a certificate. One test adds a context
 * listener that collects the authorities of successful authentications.
 */
package com.elverel.sitesaml.webapp.onprem.ops;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Who may call the private API, with TLS and client certificates from server.ssl.* (stores in tls/: the server's
 * key, the client "api-client"'s key, and a trust store holding both certificates), and the HTTPS redirect on the
 * extra plain HTTP port. The private address pattern matches no address, so only a certificate opens
 * /private/**.
 */
@TestPropertySource(properties = {
        "server.ssl.key-store=classpath:tls/server.p12", "server.ssl.key-store-password=changeit",
        "server.ssl.trust-store=classpath:tls/trust.p12", "server.ssl.trust-store-password=changeit",
        "server.ssl.client-auth=want", "sitesaml.privateIpRegex=none",
        "mfa.resetVaasVerifiersClientNames=api-client",
        "sitesaml.redirectToHttps=true", "sitesaml.httpPort=0"})
class ClientCertificateTest extends AbstractProgramTest {

    private static final int PORT = freePort();

    // The program gets its own port here, separate from the plain HTTP port that
    // sitesaml.httpPort=0 picks.
    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        register(registry, PORT);
    }

    // Only the status code matters here; the site id in the URL is fixed.
    private static final String PRIVATE_URL = "https://localhost:" + PORT + "/private/api/adminLog?siteId="
            + "6d1f0c1e-0000-4000-8000-000000000024";

    @Autowired
    private ConfigurableApplicationContext m_context;

    // The port of the plain HTTP listener, injected from the environment after startup.
    @Value("${local.server.http_port}")
    private int m_httpPort;

    // The listener is added to the running context just for this test and keeps the authorities of
    // every successful authentication. A CopyOnWriteArrayList holds them, since events may be
    // published from request threads. The certificate must bring both roles, and
    // mfa.resetVaasVerifiersClientNames names the client "api-client".
    @Test
    void trustedCertificateOpensThePrivateApiWithItsRoles() throws Exception {
        List<String> authorities = new CopyOnWriteArrayList<>();
        // Typing the listener as ApplicationListener<ApplicationEvent> makes it receive every
        // event, so it checks each one with instanceof.
        m_context.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (event instanceof AuthenticationSuccessEvent) {
                ((AuthenticationSuccessEvent) event).getAuthentication().getAuthorities()
                        .forEach(a -> authorities.add(a.getAuthority()));
            }
        });
        assertThat(send(client(true), PRIVATE_URL).statusCode()).isEqualTo(200);
        assertThat(authorities).contains("ROLE_API_USER", "ROLE_RESET_VAAS_VERIFIER_API_USER");
    }

    @Test
    void withoutCertificateFromOutsideThePrivateAddressesIsForbidden() throws Exception {
        // Without a certificate the API is refused with 403, but the health endpoint stays open on
        // the same connection settings.
        HttpClient client = client(false);
        assertThat(send(client, PRIVATE_URL).statusCode()).isEqualTo(403);
        assertThat(send(client, "https://localhost:" + PORT + "/private/management/health").statusCode()).isEqualTo(200);
    }

    @Test
    void plainHttpIsRedirectedToHttpsExceptHealth() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> redirect = send(client, "http://localhost:" + m_httpPort + "/public/keepAlive");
        assertThat(redirect.statusCode()).isEqualTo(302);
        // The redirect keeps the path, but the Location carries only the host, with no port.
        assertThat(redirect.headers().firstValue("Location")).hasValue("https://localhost/public/keepAlive");
        assertThat(send(client, "http://localhost:" + m_httpPort + "/private/management/health").statusCode())
                .isEqualTo(200);
    }

    private static HttpResponse<String> send(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // Passing null key managers means no certificate is offered; since client-auth is "want", the
    // handshake still succeeds and the server decides by path.
    private static HttpClient client(boolean withCertificate) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store("tls/trust.p12"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password "changeit" also unlocks the private key.
        keys.init(store("tls/client.p12"), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(withCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }

    private static KeyStore store(String resource) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // If the resource is missing, the stream is null and KeyStore.load(null, ...) creates an
        // empty store instead of failing.
        try (InputStream in = ClientCertificateTest.class.getClassLoader().getResourceAsStream(resource)) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }
}
