/*
 * Runs one site through login, logout and single logout, playing both the site's remote IdP and
 * the SP. PER_CLASS lifecycle lets the non-static setUpSite run once and share m_idp and
 * m_spCertificate with every test. Setup creates the site, loads remote IdP metadata with redirect
 * SSO, enables the site, maps attributes, registers USER as a SAML user and fetches the site's SP
 * certificate. authnRequestAtIdp, idpResponse and logIn play the remote IdP's part of a login.
 * Tests that change the site restore it in finally, so the others, run in any order, still see an
 * enabled site with redirect SSO.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.core.util.CryptoUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Login through a site's own SAML IdP, logout and single logout. The site is set up once through the
 * admin API; its remote IdP and the SP are played here.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SiteLoginTest extends AbstractProgramTest {
    /**
     * A new site id per run keeps rows from earlier runs in the same database from mattering.
     */
    static final UUID SITE = UUID.randomUUID();
    /**
     * The site's entity id and ACS are path-based on the site id; a legacy site uses the
     * query-parameter forms instead.
     */
    static final String SITE_SP = BASE_URL + "/public/sp/metadata/" + SITE;
    static final String SITE_ACS = BASE_URL + "/public/sp/SSO/" + SITE;
    /**
     * Nothing serves this address. The program only sends the browser there, and the tests read
     * the message out of the redirect or form instead of following it.
     */
    static final String IDP_BASE = "http://localhost:9092/idp";
    static final String SSO = BASE_URL + "/public/idp/SSO";
    static final String USER = "bob@example.com";

    SamlPeer m_idp;
    X509Certificate m_spCertificate;

    /**
     * Each call after the first uses the site it creates; the certificate is fetched last, once
     * the site is configured.
     */
    @BeforeAll
    void setUpSite() throws Exception {
        m_idp = SamlPeer.withNewKey(IDP_BASE);
        api("/private/api/siteConfiguration?siteId=" + SITE, null);
        configureIdP(SamlPeer.REDIRECT);
        api("/private/api/setEnabled?siteId=" + SITE + "&enabled=true", null);
        api("/private/api/setSiteAttributeMapping?siteId=" + SITE,
                Map.of("emailMapping", "mail", "firstNameMapping", "givenName", "lastNameMapping", "sn"));
        // The user name equals the mail value idpResponse sends, which emailMapping "mail" turns
        // into the login name.
        m_rest.put(BASE_URL + "/private/api/userConfiguration", List.of(Map.of("userId", UUID.randomUUID().toString(),
                "userName", USER, "siteId", SITE.toString(), "authenticationType", "SAML")));
        // DER bytes of the certificate the program signs this site's SP messages with; it verifies
        // redirect and POST signatures in the tests.
        byte[] der = m_rest.getForObject(BASE_URL + "/public/sp/certificate?alias=" + SITE, byte[].class);
        m_spCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    String api(String path, Object json) {
        // A null json sends no body, for calls that carry everything in the query.
        return m_rest.postForObject(BASE_URL + path, json, String.class);
    }

    void configureIdP(String ssoBinding) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("siteId", SITE.toString());
        form.add("entityDescriptor", m_idp.idpMetadata(IDP_BASE, ssoBinding));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Asserting 200 here makes bad metadata fail during setup rather than in a later test.
        assertThat(m_rest.postForEntity(BASE_URL + "/private/api/configureIdP", new HttpEntity<>(form, headers), String.class)
                .getStatusCodeValue()).isEqualTo(200);
    }

    /**
     * The signed AuthnRequest the program sent to the remote IdP by HTTP-Redirect.
     */
    AuthnRequest authnRequestAtIdp(HttpResponse<String> redirect) throws Exception {
        // Checks a 302 to the remote IdP's SSO whose query signature verifies with the site's SP
        // certificate, and the request's issuer, destination and ACS.
        assertThat(redirect.statusCode()).isEqualTo(302);
        String location = Browser.location(redirect);
        assertThat(location).startsWith(IDP_BASE + "/sso?SAMLRequest=");
        AuthnRequest request = SamlPeer.decodeSignedRedirect(location, "SAMLRequest", m_spCertificate);
        assertThat(request.getIssuer().getValue()).isEqualTo(SITE_SP);
        assertThat(request.getDestination()).isEqualTo(IDP_BASE + "/sso");
        assertThat(request.getAssertionConsumerServiceURL()).isEqualTo(SITE_ACS);
        return request;
    }

    /**
     * NameID "nameid-bob" differs from USER, so tests can tell the remote IdP's identity from the
     * mapped user name. The attribute names match the mappings set in setUpSite.
     */
    Response idpResponse(String inResponseTo) {
        return m_idp.response(SITE_ACS, SITE_SP, inResponseTo, "nameid-bob",
                Map.of("mail", USER, "givenName", "Bob", "sn", "Builder"));
    }

    /**
     * Logs a browser in through /public/sp/login and the remote IdP; returns the ACS answer.
     */
    HttpResponse<String> logIn(Browser browser) throws Exception {
        // The request's ID is echoed as InResponseTo, which ties the Response to this login.
        AuthnRequest request = authnRequestAtIdp(browser.get(BASE_URL + "/public/sp/login?alias=" + SITE));
        return browser.post(SITE_ACS, Map.of("SAMLResponse", SamlPeer.postEncode(m_idp.sign(idpResponse(request.getID())))));
    }

    @Test
    void spMetadataAndCertificateOfTheSite() throws Exception {
        EntityDescriptor metadata = SamlPeer.parse(m_rest.getForObject(BASE_URL + "/public/sp/metadata/" + SITE, byte[].class));
        assertThat(metadata.getEntityID()).isEqualTo(SITE_SP);
        assertThat(metadata.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAssertionConsumerServices())
                .extracting(a -> a.getLocation()).contains(SITE_ACS);
        assertThat(SamlPeer.certificateOf(metadata)).isEqualTo(m_spCertificate);

        UUID unknown = UUID.randomUUID();
        // An unknown site id gets 404 from the path form, the query form and the certificate
        // endpoint alike.
        assertThat(m_rest.getForEntity(BASE_URL + "/public/sp/metadata/" + unknown, String.class).getStatusCodeValue()).isEqualTo(404);
        assertThat(m_rest.getForEntity(BASE_URL + "/public/sp/metadata?alias=" + unknown, String.class).getStatusCodeValue()).isEqualTo(404);
        assertThat(m_rest.getForEntity(BASE_URL + "/public/sp/certificate?alias=" + unknown, String.class).getStatusCodeValue()).isEqualTo(404);
    }

    @Test
    void legacySiteServesAndConsumesAtQueryParameterEndpoints() throws Exception {
        // A current site is not served at the query-parameter form.
        assertThat(m_rest.getForEntity(BASE_URL + "/public/sp/metadata?alias=" + SITE, String.class).getStatusCodeValue())
                .isEqualTo(404);
        // A legacy (GEN_0) copy of the site, restored from the site's own backup entry.
        UUID legacy = UUID.randomUUID();
        String backup = m_rest.getForObject(BASE_URL + "/private/api/backup", String.class);
        // Reads the backup JSON as plain maps and finds this site's entry by its id string.
        Map<?, ?> site = ((List<Map<?, ?>>) new ObjectMapper().readValue(backup, Map.class).get("sites")).stream()
                .filter(s -> s.get("id").equals(SITE.toString())).findFirst().orElseThrow();
        Map<String, Object> copy = new java.util.HashMap<>((Map<String, Object>) site);
        copy.put("id", legacy.toString());
        // The copy keeps the original's settings but gets a new id and generation GEN_0, which
        // moves its endpoints to the query-parameter forms.
        copy.put("generation", "GEN_0");
        LinkedMultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        // The upload holds only the copy, with empty OIDC and user lists. getFilename is
        // overridden because Spring writes a multipart part as a file only when its resource has a
        // filename, and ByteArrayResource has none by default.
        upload.add("backup", new ByteArrayResource(new ObjectMapper().writeValueAsBytes(Map.of("sites", List.of(copy),
                "oidcConfigurations", List.of(), "users", List.of()))) {
            @Override
            public String getFilename() {
                return "backup.json";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.ALL));
        assertThat(m_rest.postForEntity(BASE_URL + "/private/api/backup", new HttpEntity<>(upload, headers), String.class)
                .getStatusCodeValue()).isEqualTo(204);

        String entityId = BASE_URL + "/public/sp/metadata?alias=" + legacy;
        String acs = BASE_URL + "/public/sp/SSO?alias=" + legacy;
        EntityDescriptor metadata = SamlPeer.parse(m_rest.getForObject(entityId, byte[].class));
        assertThat(metadata.getEntityID()).isEqualTo(entityId);
        // The legacy site is not served at the path form.
        assertThat(m_rest.getForEntity(BASE_URL + "/public/sp/metadata/" + legacy, String.class).getStatusCodeValue()).isEqualTo(404);

        Browser browser = new Browser();
        HttpResponse<String> redirect = browser.get(BASE_URL + "/public/sp/login?alias=" + legacy);
        // The signature verifies with m_spCertificate, so the copy signs with the same key as the
        // site it came from.
        AuthnRequest request = SamlPeer.decodeSignedRedirect(Browser.location(redirect), "SAMLRequest", m_spCertificate);
        assertThat(request.getIssuer().getValue()).isEqualTo(entityId);
        assertThat(request.getAssertionConsumerServiceURL()).isEqualTo(acs);
        // Only the mail attribute is sent, which is enough for the login to succeed.
        Response response = m_idp.response(acs, entityId, request.getID(), "nameid-bob", Map.of("mail", USER));
        HttpResponse<String> back = browser.post(acs, Map.of("SAMLResponse", SamlPeer.postEncode(m_idp.sign(response))));
        assertThat(Browser.location(back)).isEqualTo(BASE_URL + "/public/login");
        assertThat(browser.get(BASE_URL + "/public").body()).contains("<td>" + legacy + "</td>");
    }

    @Test
    void loginStartsWithASignedAuthnRequestToTheRemoteIdp() throws Exception {
        // A plain login first; then a test login, which takes authSetting and starts the same
        // signed redirect.
        authnRequestAtIdp(new Browser().get(BASE_URL + "/public/sp/login?alias=" + SITE));
        Browser tester = new Browser();
        AuthnRequest test = authnRequestAtIdp(tester.get(BASE_URL + "/public/testLogin?alias=" + SITE + "&authSetting=SAML"));
        // A test login ends on the user page.
        assertThat(Browser.location(tester.post(SITE_ACS, Map.of("SAMLResponse",
                SamlPeer.postEncode(m_idp.sign(idpResponse(test.getID()))))))).isEqualTo(BASE_URL + "/public");
        // Switching SSO to HTTP-POST changes how the AuthnRequest is sent; finally restores
        // redirect because the other tests expect a signed redirect.
        try {
            configureIdP(SamlPeer.POST);
            HttpResponse<String> form = new Browser().get(BASE_URL + "/public/sp/login?alias=" + SITE);
            assertThat(Browser.formAction(form)).isEqualTo(IDP_BASE + "/sso");
            // In the POST form the request is not deflated and carries an enveloped signature,
            // checked with verify instead of the query-signature check.
            AuthnRequest request = SamlPeer.decode(Browser.formInputs(form).get("SAMLRequest"), false);
            SamlPeer.verify(request, m_spCertificate);
            assertThat(request.getIssuer().getValue()).isEqualTo(SITE_SP);
        } finally {
            configureIdP(SamlPeer.REDIRECT);
        }
    }

    @Test
    void fullChainFromSpThroughRemoteIdpBackToSp() throws Exception {
        Browser browser = new Browser();
        // An SP peer with no key; its AuthnRequest goes unsigned, and the program still accepts
        // it.
        SamlPeer sp = new SamlPeer(SamlPeer.SAMPLE_SP, null, null);
        // The siteLuid and authSetting extensions make the program send the login to this site's
        // remote IdP.
        AuthnRequest spRequest = sp.authnRequest(SSO, Map.of("siteLuid", SITE.toString(), "authSetting", "SAML"));
        // The RelayState "sp-state" must come back unchanged at the end of the chain.
        HttpResponse<String> toIdp = browser.get(SSO + "?" + sp.redirectQuery("SAMLRequest", spRequest, "sp-state", false));
        AuthnRequest request = authnRequestAtIdp(toIdp);

        HttpResponse<String> back = browser.post(SITE_ACS,
                Map.of("SAMLResponse", SamlPeer.postEncode(m_idp.sign(idpResponse(request.getID())))));
        assertThat(back.statusCode()).isEqualTo(302);
        // After the ACS, the browser lands on a page whose form posts the program's Response to
        // the sample SP's ACS.
        HttpResponse<String> page = browser.get(Browser.location(back));
        assertThat(Browser.formAction(page)).isEqualTo(LocalIdPTest.SAMPLE_ACS);
        assertThat(Browser.formInputs(page)).containsEntry("RelayState", "sp-state");
        Response response = SamlPeer.decode(Browser.formInputs(page).get("SAMLResponse"), false);
        // InResponseTo names the SP's original request, not the one the program sent to the remote
        // IdP.
        assertThat(response.getInResponseTo()).isEqualTo(spRequest.getID());
        SamlPeer.verify(response, SamlPeer.localIdpCertificate());
        assertThat(response.getAssertions().get(0).getSubject().getNameID().getValue()).isEqualTo(USER);
        assertThat(response.getAssertions().get(0).getAttributeStatements().get(0).getAttributes()).extracting(
                a -> a.getName() + "=" + a.getAttributeValues().get(0).getDOM().getTextContent()).contains(
                "displayName=Bob Builder", "siteId=" + SITE, "uid=" + DigestUtils.sha256Hex(SITE + USER));

        // The user page shows the remote IdP login: authentication type, site, the site's SP
        // entity id and the remote NameID.
        assertThat(browser.get(BASE_URL + "/public").body()).contains("<td>SAML</td>", "<td>" + SITE + "</td>",
                "<td>" + SITE_SP + "</td>", "<td>nameid-bob</td>");
        // The admin log records the attributes the remote IdP sent and which one was used for the
        // email.
        assertThat(m_rest.getForObject(BASE_URL + "/private/api/adminLog?siteId=" + SITE, String.class)).contains(
                "SAML IdP " + IDP_BASE + " sent the following attributes", "attribute name for Email is 'mail'");
    }

    @Test
    void responsesWithBadSignatureWrongAudienceStaleTimeOrForADisabledSiteAreRefused() throws Exception {
        // Same entity id as the configured IdP but a new key, so only the signature check can
        // refuse it.
        SamlPeer stranger = SamlPeer.withNewKey(IDP_BASE);
        refused(id -> stranger.sign(idpResponse(id)));
        // Correctly signed, but the audience names another SP.
        refused(id -> m_idp.sign(m_idp.response(SITE_ACS, "http://other/sp", id, "nameid-bob", Map.of("mail", USER))));
        refused(id -> {
            Response stale = idpResponse(id);
            // Only the issue instant is moved ten minutes back; the conditions and the signature,
            // applied after the change, stay valid, so the refusal comes from the issue-instant
            // check.
            stale.setIssueInstant(new DateTime().minusMinutes(10));
            return m_idp.sign(stale);
        });
        // While the site is disabled, login still redirects to the remote IdP and the refusal
        // happens at the ACS; finally re-enables the site for the other tests.
        api("/private/api/setEnabled?siteId=" + SITE + "&enabled=false", null);
        try {
            refused(id -> m_idp.sign(idpResponse(id)));
        } finally {
            api("/private/api/setEnabled?siteId=" + SITE + "&enabled=true", null);
        }
    }

    /**
     * Each attempt starts its own login with a fresh browser so InResponseTo matches; only the
     * Response built by respond differs. A refused Response must land on the error page and leave
     * the browser logged out.
     */
    void refused(java.util.function.Function<String, Response> respond) throws Exception {
        Browser browser = new Browser();
        AuthnRequest request = authnRequestAtIdp(browser.get(BASE_URL + "/public/sp/login?alias=" + SITE));
        HttpResponse<String> back = browser.post(SITE_ACS,
                Map.of("SAMLResponse", SamlPeer.postEncode(respond.apply(request.getID()))));
        assertThat(Browser.location(back)).isEqualTo(BASE_URL + "/error.html");
        assertThat(browser.get(BASE_URL + "/public").body()).contains("Not logged in");
    }

    static SamlPeer sampleSp() throws Exception {
        // The sample SP's certificate is read from its metadata and its private key from
        // sp-key.pem, giving a peer whose signatures the program accepts.
        EntityDescriptor metadata = SamlPeer.parse(IOUtils.toByteArray(
                new ClassPathResource("local/sp-metadata.xml").getInputStream()));
        return new SamlPeer(SamlPeer.SAMPLE_SP, SamlPeer.certificateOf(metadata), CryptoUtils.readKeyPairFromPem(IOUtils.toString(
                new ClassPathResource("sp-key.pem").getInputStream(), StandardCharsets.UTF_8)).getPrivate());
    }

    String csrf(Browser browser) {
        // Pulls the _csrf hidden input's value from the user page; (?s) lets .* span lines. If the
        // input is missing, replaceAll returns the whole body unchanged.
        return browser.get(BASE_URL + "/public").body().replaceAll("(?s).*name=\"_csrf\" value=\"([^\"]*)\".*", "$1");
    }

    @Test
    void logoutSendsLogoutRequestsToEveryParticipantThenEnds() throws Exception {
        Browser browser = new Browser();
        // Logged in at the site's IdP, then answered the default SP: two sessions to end.
        browser.get(Browser.location(logIn(browser)));
        // Logout with a CSRF token starts single logout: a LogoutRequest to the sample SP, sent by
        // redirect and signed with the local IdP key, naming USER.
        HttpResponse<String> toSp = browser.post(BASE_URL + "/public/logout", Map.of("_csrf", csrf(browser)));
        LogoutRequest spRequest = SamlPeer.decodeSignedRedirect(Browser.location(toSp), "SAMLRequest",
                SamlPeer.localIdpCertificate());
        assertThat(Browser.location(toSp)).startsWith("http://localhost:9090/sp/slo?");
        assertThat(spRequest.getNameID().getValue()).isEqualTo(USER);

        SamlPeer sp = sampleSp();
        // The SP's signed LogoutResponse, posted back, makes the program continue to the remote
        // IdP with a POST form. That request is signed with the site's SP key and names the remote
        // NameID "nameid-bob".
        HttpResponse<String> toIdp = browser.post(BASE_URL + "/public/idp/SLO", Map.of("SAMLResponse",
                SamlPeer.postEncode(sp.sign(sp.logoutResponse(BASE_URL + "/public/idp/SLO", spRequest.getID())))));
        assertThat(Browser.formAction(toIdp)).isEqualTo(IDP_BASE + "/slo");
        LogoutRequest idpRequest = SamlPeer.decode(Browser.formInputs(toIdp).get("SAMLRequest"), false);
        SamlPeer.verify(idpRequest, m_spCertificate);
        assertThat(idpRequest.getNameID().getValue()).isEqualTo("nameid-bob");

        String slo = BASE_URL + "/public/sp/SLO/" + SITE;
        // The remote IdP's LogoutResponse at the site's SLO ends the chain and the login.
        HttpResponse<String> done = browser.post(slo, Map.of("SAMLResponse",
                SamlPeer.postEncode(m_idp.sign(m_idp.logoutResponse(slo, idpRequest.getID())))));
        assertThat(Browser.location(done)).endsWith("/public/login");
        assertThat(browser.get(BASE_URL + "/public").body()).contains("Not logged in");
    }

    @Test
    void localLogoutEndsTheLoginWithoutSingleLogout() throws Exception {
        Browser browser = new Browser();
        logIn(browser);
        // Without a _csrf field the logout is refused with the error page, and the login stays, as
        // the next step needs.
        assertThat(Browser.location(browser.post(BASE_URL + "/public/logout", Map.of()))).isEqualTo(BASE_URL + "/error.html");
        // local=true ends the session with a redirect to the login page, with no LogoutRequest to
        // anyone.
        HttpResponse<String> out = browser.post(BASE_URL + "/public/logout?local=true", Map.of("_csrf", csrf(browser)));
        assertThat(Browser.location(out)).endsWith("/public/login");
        assertThat(browser.get(BASE_URL + "/public").body()).contains("Not logged in");
    }

    @Test
    void logoutRequestFromTheRemoteIdpIsAnswered() throws Exception {
        Browser browser = new Browser();
        logIn(browser);
        String slo = BASE_URL + "/public/sp/SLO/" + SITE;
        // An IdP-initiated logout to the site's SLO, naming the same remote NameID the login used.
        LogoutRequest request = m_idp.logoutRequest(slo, "nameid-bob");
        HttpResponse<String> answer = browser.post(slo, Map.of("SAMLRequest", SamlPeer.postEncode(m_idp.sign(request))));
        // The answer goes back to the remote IdP's SLO as a POST form, signed with the site's SP
        // key, with Success status.
        assertThat(Browser.formAction(answer)).isEqualTo(IDP_BASE + "/slo");
        LogoutResponse response = SamlPeer.decode(Browser.formInputs(answer).get("SAMLResponse"), false);
        SamlPeer.verify(response, m_spCertificate);
        assertThat(response.getInResponseTo()).isEqualTo(request.getID());
        assertThat(SamlPeer.statusOf(response)).isEqualTo(StatusCode.SUCCESS);
        assertThat(browser.get(BASE_URL + "/public").body()).contains("Not logged in");
    }

    @Test
    void logoutRequestFromTheSpIsAnswered() throws Exception {
        // A login through the local IdP; its user is the one named in the SP's LogoutRequest
        // below.
        Browser browser = LocalIdPTest.loggedIn();
        browser.get(BASE_URL + "/public/login");
        SamlPeer sp = sampleSp();
        String slo = BASE_URL + "/public/idp/SLO";
        LogoutRequest request = sp.logoutRequest(slo, "alice@example.com");
        HttpResponse<String> answer = browser.post(slo, Map.of("SAMLRequest", SamlPeer.postEncode(sp.sign(request))));
        // The program answers the sample SP by redirect, signed with the local IdP key, and the
        // browser is logged out.
        LogoutResponse response = SamlPeer.decodeSignedRedirect(Browser.location(answer), "SAMLResponse",
                SamlPeer.localIdpCertificate());
        assertThat(Browser.location(answer)).startsWith("http://localhost:9090/sp/slo?");
        assertThat(response.getInResponseTo()).isEqualTo(request.getID());
        assertThat(SamlPeer.statusOf(response)).isEqualTo(StatusCode.SUCCESS);
        assertThat(browser.get(BASE_URL + "/public").body()).contains("Not logged in");
    }
}
