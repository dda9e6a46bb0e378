/*
 * Runs the program on its own free port, with a mock OAuth2 server on loopback registered as
 * client provider "mock" through its authorization, token and JWK set URLs. An HttpClient with a
 * cookie manager plays the browser: get records each URL in m_visited, follow chases redirects
 * across program and provider, and location returns a single redirect target. Each login first
 * queues a token callback on the provider, so that the next token it issues carries the wanted
 * subject, claims and lifetime. The tests then check the recorded path of URLs and the final page.
 */
package com.elverel.sitesaml.webapp.onprem.oidc;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;
import com.elverel.sitesaml.webapp.onprem.Browser;
import com.elverel.sitesaml.webapp.onprem.SamlPeer;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A site whose OIDC settings name a known provider alias logs its users in through that provider
 * (mock-oauth2-server on a free loopback port, registered as alias "mock"), then answers the SP.
 */
class OIDCLoginTest extends AbstractProgramTest {

    /**
     * Static fields start in textual order, so PORT must come before BASE_URL, which is built from
     * it.
     */
    private static final int PORT = freePort();

    private static final String BASE_URL = "http://localhost:" + PORT;

    /**
     * The provider starts during class initialization, before the DynamicPropertySource suppliers
     * read its endpoint URLs.
     */
    private static final MockOAuth2Server PROVIDER = startProvider();

    /**
     * The cookie manager keeps the program's and the provider's sessions across requests, which
     * the login redirects depend on.
     */
    private final HttpClient m_browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** Every URL the browser asked for, in order. */
    private final List<String> m_visited = new ArrayList<>();

    /**
     * The URL suppliers are read when the application context resolves its properties. "mock" is
     * both the mock server's issuer id and the client provider key.
     */
    @DynamicPropertySource
    static void providerProperties(DynamicPropertyRegistry registry) {
        register(registry, PORT);
        String provider = "spring.security.oauth2.client.provider.mock.";
        registry.add(provider + "authorization-uri", () -> PROVIDER.authorizationEndpointUrl("mock").toString());
        registry.add(provider + "token-uri", () -> PROVIDER.tokenEndpointUrl("mock").toString());
        registry.add(provider + "jwk-set-uri", () -> PROVIDER.jwksUrl("mock").toString());
    }

    @AfterAll
    static void stopProvider() {
        PROVIDER.shutdown();
    }

    /**
     * An SP-initiated login: an AuthnRequest naming the site and authSetting OIDC goes out over
     * the redirect binding. The browser passes through the program's authorize endpoint, the
     * provider and the code callback, and ends on an auto-post form to the SP. That response must
     * be signed with the local IdP certificate, answer the request's id, and name the user by
     * email, with uid equal to the derived auth user id.
     */
    @Test
    void spInitiatedLoginGoesThroughTheProviderAndAnswersTheSP() throws Exception {
        UUID site = configureSite("mock", true);
        addUser(site, "alice@example.com", "OIDC");
        // The last argument is the token lifetime in seconds, here 3600.
        PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("mock", "alice-sub", "JWT", null,
                Map.of("email", "alice@example.com"), 3600));

        SamlPeer sp = new SamlPeer(SamlPeer.SAMPLE_SP, null, null);
        AuthnRequest request = sp.authnRequest(BASE_URL + "/public/idp/SSO",
                Map.of("siteLuid", site.toString(), "authSetting", "OIDC"));
        HttpResponse<String> answer = follow(BASE_URL + "/public/idp/SSO?" + sp.redirectQuery("SAMLRequest", request, null, false));

        assertThat(m_visited).anyMatch(url -> url.equals(BASE_URL + "/public/oidc/authorize/" + site))
                .anyMatch(url -> url.startsWith(PROVIDER.authorizationEndpointUrl("mock").toString()))
                .anyMatch(url -> url.startsWith(BASE_URL + "/public/oidc/login?code="));
        assertThat(answer.statusCode()).isEqualTo(200);
        // The form action is the SP's ACS URL written with HTML character references, so the check
        // matches the escaped text.
        assertThat(answer.body()).contains("action=\"http&#x3a;&#x2f;&#x2f;localhost&#x3a;9090&#x2f;sp&#x2f;acs\"");

        // The SAMLResponse is read from the hidden input of the final auto-post page.
        Response response = SamlPeer.decode(Browser.formInputs(answer).get("SAMLResponse"), false);
        SamlPeer.verify(response, SamlPeer.localIdpCertificate());
        assertThat(response.getInResponseTo()).isEqualTo(request.getID());
        Assertion assertion = response.getAssertions().get(0);
        assertThat(assertion.getSubject().getNameID().getValue()).isEqualTo("alice@example.com");
        // {site} and {email} are URI template variables filled from the trailing arguments.
        String authUserId = m_rest.getForObject(BASE_URL + "/private/api/getAuthUserIds?siteId={site}&email={email}",
                String.class, site, "alice@example.com");
        assertThat(SamlPeer.attributesOf(assertion)).containsEntry("uid", authUserId)
                .containsEntry("siteId", site.toString());
    }

    /**
     * testLogin redirects to the site's authorize endpoint, and the email parameter reaches the
     * provider as login_hint. After login the browser lands on /public, which shows the user, the
     * type and the site. The token lives only 2 seconds, so after the sleep /public/login must
     * send the browser back to authorize.
     */
    @Test
    void testLoginSendsTheLoginHintAndAnExpiredLoginMustLogInAgain() throws Exception {
        UUID site = configureSite("mock", true);
        addUser(site, "bob", "OIDC");
        PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("mock", "bob-sub", "JWT", null,
                Map.of("preferred_username", "bob", "email", "bob@example.com"), 2));

        String authorize = BASE_URL + "/public/oidc/authorize/" + site;
        assertThat(location(BASE_URL + "/public/testLogin?alias=" + site + "&authSetting=OIDC")).isEqualTo(authorize);
        HttpResponse<String> userPage = follow(authorize + "?email=bob@example.com");

        assertThat(m_visited).anyMatch(url -> url.startsWith(PROVIDER.authorizationEndpointUrl("mock").toString())
                && url.contains("login_hint=bob@example.com"));
        assertThat(userPage.uri().toString()).isEqualTo(BASE_URL + "/public");
        assertThat(userPage.body()).contains("bob@example.com", "OIDC", site.toString());

        // 3000 ms leaves a one-second margin past the 2-second token lifetime.
        Thread.sleep(3000);
        assertThat(location(BASE_URL + "/public/login")).isEqualTo(authorize);
    }

    /**
     * An alias with no registered provider ends on the error page without the provider ever being
     * contacted. Turning the settings off while the user is at the provider makes the program
     * refuse the provider's answer and log no one in. With the settings already off, authorize
     * goes straight to the error page.
     */
    @Test
    void unknownAliasOrDisabledSettingsRefuseTheLogin() throws Exception {
        UUID unknown = configureSite("nosuch", true);
        assertThat(follow(BASE_URL + "/public/oidc/authorize/" + unknown).uri().toString())
                .isEqualTo(BASE_URL + "/error.html");
        assertThat(m_visited).noneMatch(url -> url.startsWith(PROVIDER.baseUrl().toString()));

        // Disabled while the user is at the provider: the provider's answer is refused.
        UUID site = configureSite("mock", true);
        addUser(site, "carol@example.com", "OIDC");
        PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("mock", "carol-sub", "JWT", null,
                Map.of("email", "carol@example.com"), 3600));
        // location stops after one redirect, which leaves the browser at the provider so the
        // settings can change before the login finishes.
        String atProvider = location(BASE_URL + "/public/oidc/authorize/" + site);
        assertThat(atProvider).startsWith(PROVIDER.authorizationEndpointUrl("mock").toString());
        configureSite(site, "mock", false);
        assertThat(follow(atProvider).uri().toString()).isEqualTo(BASE_URL + "/error.html");
        // After the refused answer no session exists, so the /public page does not show carol.
        assertThat(follow(BASE_URL + "/public").body()).doesNotContain("carol@example.com");

        // Disabled from the start: no redirect to the provider.
        m_visited.clear();
        // Clearing m_visited first makes the check below cover only this request chain.
        assertThat(follow(BASE_URL + "/public/oidc/authorize/" + site).uri().toString())
                .isEqualTo(BASE_URL + "/error.html");
        assertThat(m_visited).noneMatch(url -> url.startsWith(PROVIDER.baseUrl().toString()));
    }

    private UUID configureSite(String alias, boolean enabled) {
        return configureSite(UUID.randomUUID(), alias, enabled);
    }

    /**
     * PUTs the OIDC settings for the given site; the three-argument form lets a test change an
     * existing site's settings.
     */
    private UUID configureSite(UUID site, String alias, boolean enabled) {
        m_rest.put(BASE_URL + "/private/api/oidc?siteId=" + site,
                Map.of("enabled", enabled, "knownProviderAlias", alias));
        return site;
    }

    private void addUser(UUID site, String userName, String authenticationType) {
        // Stores one user through a PUT of a one-element list; the response status is not checked.
        m_rest.exchange(BASE_URL + "/private/api/userConfiguration", HttpMethod.PUT, new HttpEntity<>(List.of(Map.of(
                "userId", UUID.randomUUID(), "userName", userName, "siteId", site,
                "authenticationType", authenticationType))), Void.class);
    }

    /** The browser's GET without following: the Location it is sent to. */
    private String location(String url) throws Exception {
        // Requires a 302, with the URL as the assertion description, and resolves a relative
        // Location against the requested URL.
        HttpResponse<String> response = get(url);
        assertThat(response.statusCode()).as(url).isEqualTo(302);
        return URI.create(url).resolve(response.headers().firstValue("Location").orElseThrow()).toString();
    }

    /** The browser's GET, following redirects across the program and the provider. */
    private HttpResponse<String> follow(String url) throws Exception {
        // Stops at the first response that is not 3xx, or after ten redirects, returning the last
        // response even if it is still a redirect. url is reassigned on each hop, so a relative
        // Location resolves against the latest hop.
        HttpResponse<String> response = get(url);
        for (int i = 0; i < 10 && response.statusCode() / 100 == 3; i++) {
            response = get(url = URI.create(url).resolve(response.headers().firstValue("Location").orElseThrow()).toString());
        }
        return response;
    }

    private HttpResponse<String> get(String url) throws Exception {
        // The URL is recorded before sending, so a request that then fails still shows in
        // m_visited.
        m_visited.add(url);
        return m_browser.send(HttpRequest.newBuilder(URI.create(url)).header("Accept", "text/html").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static MockOAuth2Server startProvider() {
        MockOAuth2Server server = new MockOAuth2Server();
        // Port 0 lets the operating system choose a free port.
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }
}
