/*
 * Drives the running program's local SAML identity provider end to end, through Browser, a
 * SamlPeer acting as service provider, and the shared m_rest client. A typical flow mints a login
 * token for the USER JSON and redeems it so the browser holds a session. It then sends an
 * AuthnRequest to SSO by redirect or POST and reads the auto-posting HTML form with the signed
 * Response, which checkResponse decodes and verifies against the local IdP certificate. Other
 * tests call the login token DAO and the cleanup task directly, inspect the scheduled tasks, and
 * compare HTML redirects with JSON error bodies for the same failure.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;
import com.elverel.sitesaml.webapp.tasks.CleanupLoginTokens;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The local IdP: metadata, SP-initiated and IdP-initiated SSO, login tokens, user page, errors. The SP
 * is the sample SP of the program's settings (local/sp-metadata.xml), or one stored through the API.
 */
class LocalIdPTest extends AbstractProgramTest {
    /**
     * The metadata URL is also the IdP entity ID, which is checked as the Issuer and as the
     * authenticatedBy attribute.
     */
    static final String IDP = BASE_URL + "/public/idp/metadata";
    static final String SSO = BASE_URL + "/public/idp/SSO";
    /**
     * The ACS of the sample SP in the program's settings; IdP-initiated responses and answers to
     * the sample SP must target it.
     */
    static final String SAMPLE_ACS = "http://localhost:9090/sp/acs";
    /**
     * Posted to mint tokens. userName, authUserId and the first and last names come back as
     * NameID, uid, email and displayName "Alice Smith" in the Response.
     */
    static final String USER = "{\"authenticatedBy\":\"" + IDP + "\",\"isSingleLogoutSupported\":false,"
            + "\"isAuthenticatedByDefaultIdentityProvider\":true,\"externalAttributes\":{},\"authenticationType\":\"DEFAULT\","
            + "\"tableauUserData\":{\"userName\":\"alice@example.com\",\"authUserId\":\"a-1\",\"firstName\":\"Alice\","
            + "\"lastName\":\"Smith\"},\"isSupportUserMfaSuccess\":false}";

    @Autowired
    ILoginTokenDao m_loginTokenDao;
    @Autowired
    CleanupLoginTokens m_cleanupLoginTokens;
    @Autowired
    ScheduledTaskHolder m_scheduledTasks;

    /**
     * Checks a Response posted to the SP: form target, issuer, signatures, audience, recipient, NameID,
     * attributes, InResponseTo.
     */
    static Response checkResponse(HttpResponse<String> page, String acs, String audience, String inResponseTo) throws Exception {
        // The IdP answers with 200 and an HTML form rather than a redirect, so the SAMLResponse is
        // read from the form's hidden input.
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(Browser.formAction(page)).isEqualTo(acs);
        Response response = SamlPeer.decode(Browser.formInputs(page).get("SAMLResponse"), false);
        assertThat(response.getIssuer().getValue()).isEqualTo(IDP);
        assertThat(response.getDestination()).isEqualTo(acs);
        // Null for IdP-initiated SSO, where no request is being answered.
        assertThat(response.getInResponseTo()).isEqualTo(inResponseTo);
        assertThat(SamlPeer.statusOf(response)).isEqualTo(StatusCode.SUCCESS);
        // Both the Response and its first assertion must carry signatures valid under the local
        // IdP certificate.
        SamlPeer.verify(response, SamlPeer.localIdpCertificate());
        Assertion assertion = response.getAssertions().get(0);
        SamlPeer.verify(assertion, SamlPeer.localIdpCertificate());
        // Only the first audience of the first restriction is checked; it must be the SP's entity
        // ID.
        assertThat(assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI())
                .isEqualTo(audience);
        assertThat(assertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getRecipient())
                .isEqualTo(acs);
        assertThat(assertion.getSubject().getNameID().getValue()).isEqualTo("alice@example.com");
        assertThat(assertion.getSubject().getNameID().getFormat()).isEqualTo(NameIDType.UNSPECIFIED);
        assertThat(SamlPeer.attributesOf(assertion)).containsEntry("uid", "a-1").containsEntry("displayName", "Alice Smith")
                .containsEntry("email", "alice@example.com").containsEntry("authenticatedBy", IDP);
        return response;
    }

    static Browser loggedIn() {
        Browser browser = new Browser();
        // Redeeming a token redirects to /public/login; that Location proves the session cookie is
        // now in this browser.
        assertThat(Browser.location(browser.logIn(USER))).isEqualTo(BASE_URL + "/public/login");
        return browser;
    }

    @Test
    void metadataIsSignedAndNamesTheEndpoints() throws Exception {
        HttpResponse<String> page = new Browser().get(IDP);
        assertThat(page.statusCode()).isEqualTo(200);
        EntityDescriptor metadata = SamlPeer.parse(page.body().getBytes(StandardCharsets.UTF_8));
        assertThat(metadata.getEntityID()).isEqualTo(IDP);
        SamlPeer.verify(metadata, SamlPeer.localIdpCertificate());
        assertThat(SamlPeer.certificateOf(metadata)).isEqualTo(SamlPeer.localIdpCertificate());
        IDPSSODescriptor idp = metadata.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        assertThat(idp.getSingleSignOnServices()).extracting(s -> s.getLocation()).contains(SSO);
        assertThat(idp.getSingleLogoutServices()).extracting(s -> s.getLocation()).contains(BASE_URL + "/public/idp/SLO");
    }

    @Test
    void spInitiatedSsoByRedirectAndPostAnswersTheRequest() throws Exception {
        Browser browser = loggedIn();
        SamlPeer sp = new SamlPeer(SamlPeer.SAMPLE_SP, null, null);

        AuthnRequest byRedirect = sp.authnRequest(SSO, Collections.emptyMap());
        // The same browser serves both bindings, so the session from loggedIn carries the login,
        // and each answer must echo its own request's ID.
        HttpResponse<String> page = browser.get(SSO + "?" + sp.redirectQuery("SAMLRequest", byRedirect, null, false));
        checkResponse(page, SAMPLE_ACS, SamlPeer.SAMPLE_SP, byRedirect.getID());

        AuthnRequest byPost = sp.authnRequest(SSO, Collections.emptyMap());
        page = browser.post(SSO, Map.of("SAMLRequest", SamlPeer.postEncode(byPost), "RelayState", "state-1"));
        checkResponse(page, SAMPLE_ACS, SamlPeer.SAMPLE_SP, byPost.getID());
        // The RelayState sent with the request comes back as a hidden input beside SAMLResponse.
        assertThat(Browser.formInputs(page)).containsEntry("RelayState", "state-1");

        // An SP stored through the private API is answered at the ACS of its stored metadata.
        SamlPeer stored = SamlPeer.withNewKey("http://localhost:9091/stored-sp");
        String acs = "http://localhost:9091/acs";
        ResponseEntity<Void> created = m_rest.postForEntity(BASE_URL + "/private/api/entityDescriptor",
                stored.spMetadata(acs, "http://localhost:9091/slo"), Void.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        AuthnRequest fromStored = stored.authnRequest(SSO, Collections.emptyMap());
        page = browser.get(SSO + "?" + stored.redirectQuery("SAMLRequest", fromStored, null, true));
        // The audience is the stored SP's entity ID, and the form targets the ACS from its stored
        // metadata rather than the sample ACS.
        checkResponse(page, acs, stored.m_entityId, fromStored.getID());
    }

    @Test
    void spInitiatedSsoSendsAnAnonymousUserWithoutSiteLoginToTheErrorPage() throws Exception {
        AuthnRequest request = new SamlPeer(SamlPeer.SAMPLE_SP, null, null).authnRequest(SSO, Collections.emptyMap());
        HttpResponse<String> page = new Browser().get(SSO + "?" + new SamlPeer(SamlPeer.SAMPLE_SP, null, null)
                .redirectQuery("SAMLRequest", request, null, false));
        // Without a session the IdP does not answer the request, and an HTML-preferring client is
        // sent to the error page.
        assertThat(page.statusCode()).isEqualTo(302);
        assertThat(Browser.location(page)).isEqualTo(BASE_URL + "/error.html");
        // An anonymous browser that asks for the login page alone is redirected there as well.
        assertThat(Browser.location(new Browser().get(BASE_URL + "/public/login"))).isEqualTo(BASE_URL + "/error.html");
    }

    @Test
    void idpInitiatedSsoSendsAResponseToTheDefaultSp() throws Exception {
        Browser browser = loggedIn();
        // Both /public/login and the root start IdP-initiated SSO, so InResponseTo is null and the
        // sample SP is the target.
        checkResponse(browser.get(BASE_URL + "/public/login"), SAMPLE_ACS, SamlPeer.SAMPLE_SP, null);
        checkResponse(browser.get(BASE_URL + "/"), SAMPLE_ACS, SamlPeer.SAMPLE_SP, null);
    }

    @Test
    void loginTokenLogsInOnceAndIsRefusedWhenWrongOrExpired() throws Exception {
        HttpResponse<String> minted = Browser.mintLoginTokenResponse(USER);
        // Minting answers 201 with an Expires header, and the Location holds the redeem URL with
        // id and password query parameters.
        assertThat(minted.statusCode()).isEqualTo(201);
        assertThat(minted.headers().firstValue("Expires")).isPresent();
        String location = Browser.location(minted);
        assertThat(location).startsWith(BASE_URL + "/public/loginToken/token?id=");

        // A wrong password is refused and leaves the token usable.
        Browser browser = new Browser();
        // The regex replaces everything from "password=" to the end, so this relies on password
        // being the last parameter. m_rest gets a 401 with a JSON body where a Browser would be
        // redirected.
        ResponseEntity<String> wrong = m_rest.getForEntity(location.replaceAll("password=.*", "password=wrong"), String.class);
        assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(wrong.getBody()).contains("\"exceptionClass\":\"BadCredentialsException\"");

        HttpResponse<String> redeemed = browser.get(location);
        assertThat(Browser.location(redeemed)).isEqualTo(BASE_URL + "/public/login");
        // The cookie from the redemption is what makes /public show the user.
        assertThat(browser.get(BASE_URL + "/public").body()).contains("alice@example.com");

        // A second use is refused, and so is an expired token.
        assertThat(Browser.location(new Browser().get(location))).isEqualTo(BASE_URL + "/error.html");
        // The same spent token, asked for by the JSON client, gives a 401 instead of a redirect.
        assertThat(m_rest.getForEntity(location, String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        UUID expired = UUID.randomUUID();
        // Stored directly through the DAO with an expiry one second in the past, so the redeem URL
        // can be built from a known id and the password "pw".
        m_loginTokenDao.createOrUpdate(new LoginToken(expired, new UsernamePasswordAuthenticationToken("x", null),
                Instant.now().minusSeconds(1), "pw"));
        assertThat(m_rest.getForEntity(BASE_URL + "/public/loginToken/token?id=" + expired + "&password=pw", String.class)
                .getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void cleanupTaskIsScheduledAndPurgesExpiredTokens() {
        // At least one scheduled task must be a cron task with this expression whose runnable's
        // toString names CleanupLoginTokens.run.
        assertThat(m_scheduledTasks.getScheduledTasks()).anySatisfy(task -> {
            assertThat(task.getTask()).isInstanceOf(CronTask.class);
            assertThat(((CronTask) task.getTask()).getExpression()).isEqualTo("0 */10 * * * *");
            assertThat(task.getTask().getRunnable().toString()).contains("CleanupLoginTokens.run");
        });
        UUID expired = UUID.randomUUID();
        m_loginTokenDao.createOrUpdate(new LoginToken(expired, "x", Instant.now().minusSeconds(1), "pw"));
        // The regex keeps only the id value from the minted Location; for example,
        // "...token?id=X&password=P" gives X.
        UUID fresh = UUID.fromString(Browser.mintLoginToken(USER).replaceAll(".*id=([^&]*).*", "$1"));

        // Called directly rather than waiting for the schedule; it must delete the expired token
        // and keep the fresh one.
        m_cleanupLoginTokens.run();

        assertThat(m_loginTokenDao.getById(expired)).isNull();
        assertThat(m_loginTokenDao.getById(fresh)).isNotNull();
    }

    @Test
    void userPageShowsTheLoggedInUserAndKeepAliveAnswers() {
        // A browser with no session sees the anonymous text.
        assertThat(new Browser().get(BASE_URL + "/public").body()).contains("Not logged in");
        Browser browser = loggedIn();
        HttpResponse<String> page = browser.get(BASE_URL + "/public");
        assertThat(page.statusCode()).isEqualTo(200);
        // The page lists the username, the authentication type and authenticatedBy, and carries a
        // CSRF field for its form.
        assertThat(page.body()).contains("<td>alice@example.com</td>", "<td>DEFAULT</td>", "<td>" + IDP + "</td>",
                "name=\"_csrf\"");
        assertThat(browser.get(BASE_URL + "/public/keepAlive").statusCode()).isEqualTo(200);
    }

    @Test
    void errorsRedirectHtmlAndGiveJsonToOthers() {
        // A random site ID has no SAML configuration, so both kinds of client hit the same 404
        // failure.
        String unknownSite = BASE_URL + "/public/sp/metadata/" + UUID.randomUUID();
        ResponseEntity<Map<String, Object>> json = m_rest.exchange(unknownSite, org.springframework.http.HttpMethod.GET,
                null, new org.springframework.core.ParameterizedTypeReference<Map<String, Object>>() { });
        assertThat(json.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(json.getBody()).containsOnlyKeys("status", "timestamp", "requestId", "displayableMessage", "error",
                "exceptionClass");
        // status is deserialized into the map as the number 404.
        assertThat(new HashMap<>(json.getBody())).containsEntry("status", 404)
                .containsEntry("displayableMessage", "SAML is not configured").containsEntry("error", "Not Found");

        HttpResponse<String> html = new Browser().get(unknownSite);
        // The Browser's HTML-preferring Accept header turns the same error into a redirect to the
        // error page.
        assertThat(html.statusCode()).isEqualTo(302);
        assertThat(Browser.location(html)).isEqualTo(BASE_URL + "/error.html");
    }
}
