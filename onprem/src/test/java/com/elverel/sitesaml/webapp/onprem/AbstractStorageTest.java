/*
 * Exercises each storage interface through the beans of a running program, then drives logins over
 * HTTP against the same store. Every test uses fresh random UUIDs, so tests can share one store
 * and run in any order. Where rows from other tests may exist, the checks use contains rather than
 * exact equality. Subclasses pick the storage profile and may override expiresByTimeToLive and
 * baseUrl.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.sitesaml.core.PredefinedSAMLSupportGeneration;
import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.util.EntityDescriptorMarshaller;
import com.elverel.sitesaml.core.storage.model.IdentifiableEntityDescriptor;
import com.elverel.sitesaml.core.storage.model.LoginToken;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.core.util.CryptoUtils;
import com.elverel.sitesaml.shared.model.SiteAttributeMapping;
import com.elverel.sitesaml.shared.model.UserConfiguration.AuthenticationType;
import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;
import com.elverel.sitesaml.webapp.TableauUserData;
import com.elverel.sitesaml.webapp.storage.dao.ISessionDao;
import com.elverel.spring.session.VersionMismatchException;
import com.elverel.spring.session.VersionedSession;
import com.elverel.spring.session.impl.VersionedSessionDaoCachingImpl;
import com.elverel.spring.session.impl.VersionedSessionFactoryImpl;
import com.elverel.spring.session.impl.VersionedSessionImpl;
import com.elverel.spring.session.impl.VersionedSessionRepositoryImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.util.StreamUtils;

/**
 * The storage contract, written once and run on each storage profile by a subclass: every DAO
 * through the program's own beans, then a login that survives across requests until the site's
 * settings change. The in-memory DAOs define the contract.
 */
abstract class AbstractStorageTest extends AbstractProgramTest {

    /**
     * The port the server actually bound, read from the context rather than the static PORT. A
     * subclass that registers its own port through register therefore still gets the right URL.
     */
    @LocalServerPort
    private int m_port;

    @Autowired
    private ISiteSAMLConfigurationDao m_samlDao;

    @Autowired
    private ISiteOIDCConfigurationDao m_oidcDao;

    @Autowired
    private ISiteSAMLUserDao m_userDao;

    @Autowired
    private ILoginTokenDao m_tokenDao;

    @Autowired
    private ISiteSAMLEventDao m_eventDao;

    @Autowired
    private IEntityDescriptorDao m_descriptorDao;

    /**
     * The web module's session store; only the sessions test uses it directly.
     */
    @Autowired
    private ISessionDao m_sessionDao;

    /**
     * Creates new sessions and is also handed to the two repositories that sessions builds by
     * hand.
     */
    @Autowired
    private VersionedSessionFactoryImpl m_sessionFactory;

    /**
     * Parses the metadata resource into the descriptor that several tests share.
     */
    @Autowired
    private EntityDescriptorMarshaller m_marshaller;

    /**
     * True where expired rows are left to the storage's own time to live (DynamoDB): cleanup and
     * purge are then no-ops by design.
     */
    boolean expiresByTimeToLive() {
        // Subclasses return true to skip the expiry checks in loginTokens and events.
        return false;
    }

    String baseUrl() {
        // Built from the bound port, so HTTP calls reach this context's server.
        return "http://localhost:" + m_port;
    }

    @Test
    void samlConfigurations() throws Exception {
        // The PEM key pair on the classpath serves as the local SP's key; the matching certificate
        // is read a few lines below.
        KeyPair keyPair = CryptoUtils.readKeyPairFromPem(resource("local/idp-key.pem"));
        UUID siteId = UUID.randomUUID();
        // Every stored field gets a value other than its default: enabled true, a domain, the SAML
        // embedded type, embedded login allowed and GEN_2. The read-back checks then catch any
        // field that storage drops.
        SiteSAMLConfiguration config = new SiteSAMLConfiguration(siteId, descriptor().getEntityDescriptor(),
                SiteAttributeMapping.fromMap(Map.of("emailMapping", "mail")),
                CryptoUtils.readCertificateFromPem(resource("local/idp-cert.pem")), keyPair.getPrivate(), true, null,
                "domain", AuthenticationType.SAML, true, PredefinedSAMLSupportGeneration.GEN_2);
        m_samlDao.createOrUpdate(config);

        SiteSAMLConfiguration read = m_samlDao.getById(siteId);
        assertThat(read.isEnabled()).isTrue();
        // Compared through asMap, because SiteAttributeMapping does not override equals.
        assertThat(read.getAttributeMapping().asMap()).isEqualTo(config.getAttributeMapping().asMap());
        assertThat(read.getLocalSPCertificate()).isEqualTo(config.getLocalSPCertificate());
        assertThat(read.getLocalSPPrivateKey()).isEqualTo(keyPair.getPrivate());
        // The stored descriptor is the SP metadata resource, so its entityID must equal the id
        // that descriptor() reports.
        assertThat(read.getRemoteIdPEntityDescriptor().getEntityID()).isEqualTo(descriptor().getId());
        assertThat(read.getAuthenticationDomainId()).isEqualTo("domain");
        assertThat(read.getAuthenticationTypeForEmbedded()).isEqualTo(AuthenticationType.SAML);
        assertThat(read.isAllowEmbeddedAuthentication()).isTrue();
        assertThat(read.getGeneration()).isEqualTo(PredefinedSAMLSupportGeneration.GEN_2);

        // The object read back is changed and saved through the same createOrUpdate. An update
        // must replace the existing row, not add a second one.
        read.setEnabled(false);
        read.setGeneration(PredefinedSAMLSupportGeneration.GEN_1);
        m_samlDao.createOrUpdate(read);
        assertThat(m_samlDao.getById(siteId).isEnabled()).isFalse();
        assertThat(m_samlDao.getById(siteId).getGeneration()).isEqualTo(PredefinedSAMLSupportGeneration.GEN_1);
        assertThat(m_samlDao.getAll()).extracting(SiteSAMLConfiguration::getId).contains(siteId);
        // A random id with no row is left out rather than returned as null, so only siteId comes
        // back.
        assertThat(m_samlDao.getByIds(List.of(siteId, UUID.randomUUID()))).extracting(SiteSAMLConfiguration::getId)
                .containsExactly(siteId);

        m_samlDao.delete(siteId);
        // After delete, getById gives null rather than throwing.
        assertThat(m_samlDao.getById(siteId)).isNull();
    }

    @Test
    void oidcConfigurations() {
        UUID siteId = UUID.randomUUID();
        m_oidcDao.createOrUpdate(new SiteOIDCConfiguration(siteId, true, "mock", null, false));
        // Compared with a new instance, so SiteOIDCConfiguration must have value equality.
        assertThat(m_oidcDao.getById(siteId)).isEqualTo(new SiteOIDCConfiguration(siteId, true, "mock", null, false));

        // Every field changes, including the domain going from null to a value, so an update that
        // keeps an old value fails the next check.
        SiteOIDCConfiguration changed = new SiteOIDCConfiguration(siteId, false, "other", "sf.example.com", true);
        m_oidcDao.createOrUpdate(changed);
        assertThat(m_oidcDao.getById(siteId)).isEqualTo(changed);
        assertThat(m_oidcDao.getAll()).contains(changed);
        assertThat(m_oidcDao.getByIds(List.of(siteId, UUID.randomUUID()))).containsExactly(changed);

        m_oidcDao.delete(siteId);
        assertThat(m_oidcDao.getById(siteId)).isNull();
    }

    @Test
    void users() {
        UUID siteId = UUID.randomUUID();
        // A mixed-case name made unique per run by the site id. Later lookups use its upper- and
        // lower-case forms.
        String name = "Alice." + siteId + "@Example.com";
        SiteSAMLUser alice = new SiteSAMLUser(UUID.randomUUID(), siteId, name, "a1", AuthenticationType.SAML);
        SiteSAMLUser bob = new SiteSAMLUser(UUID.randomUUID(), siteId, "bob@example.com", "b1", AuthenticationType.OIDC);
        // The same name in lower case on another site. It shows that name lookups span sites and
        // ignore case, while the per-site lookups leave it out.
        SiteSAMLUser aliceElsewhere = new SiteSAMLUser(UUID.randomUUID(), UUID.randomUUID(), name.toLowerCase(), "a2",
                AuthenticationType.SAML);
        m_userDao.createOrUpdate(alice);
        m_userDao.createOrUpdate(bob);
        m_userDao.createOrUpdate(aliceElsewhere);

        assertThat(m_userDao.getById(alice.getId())).isEqualTo(alice);
        assertThat(m_userDao.getById(UUID.randomUUID())).isNull();
        assertThat(m_userDao.getByIds(List.of(alice.getId(), UUID.randomUUID()))).containsExactly(alice);
        // Any order, since storage need not keep insertion order.
        assertThat(m_userDao.getBySiteId(siteId)).containsExactlyInAnyOrder(alice, bob);
        assertThat(m_userDao.getByUserName(name.toUpperCase())).containsExactlyInAnyOrder(alice, aliceElsewhere);
        assertThat(m_userDao.getByUserNameAndSiteId(name.toLowerCase(), siteId)).isEqualTo(alice);
        // Only the second user of the site logs in with OIDC, so only that user matches.
        assertThat(m_userDao.getUsersBySiteIdAndAuthenticationType(siteId, AuthenticationType.OIDC)).containsExactly(bob);
        assertThat(m_userDao.existBySiteId(siteId)).isTrue();
        assertThat(m_userDao.getAll()).contains(alice, bob, aliceElsewhere);

        // Another id under a name the site already has is refused; an update keeps site and auth user id.
        assertThatThrownBy(() -> m_userDao.createOrUpdate(
                new SiteSAMLUser(UUID.randomUUID(), siteId, name.toUpperCase(), "x", AuthenticationType.SAML)))
                .isInstanceOf(IllegalArgumentException.class);
        // Saves the second user's id with a random site id and the fourth field set to "other".
        // The expected value below keeps the original site and "b1" and takes only the new name
        // and the DEFAULT login.
        m_userDao.createOrUpdate(new SiteSAMLUser(bob.getId(), UUID.randomUUID(), "robert@example.com", "other",
                AuthenticationType.DEFAULT));
        assertThat(m_userDao.getById(bob.getId())).isEqualTo(
                new SiteSAMLUser(bob.getId(), siteId, "robert@example.com", "b1", AuthenticationType.DEFAULT));

        m_userDao.delete(alice.getId());
        assertThat(m_userDao.getById(alice.getId())).isNull();
        // Removes every user of the site; the next checks show that the user on the other site
        // stays.
        m_userDao.deleteBySiteId(siteId);
        assertThat(m_userDao.existBySiteId(siteId)).isFalse();
        assertThat(m_userDao.getBySiteId(siteId)).isEmpty();
        assertThat(m_userDao.getById(aliceElsewhere.getId())).isEqualTo(aliceElsewhere);
        // Removes the last row this test wrote, so the shared store keeps none of its users.
        m_userDao.delete(aliceElsewhere.getId());
    }

    @Test
    void loginTokens() {
        // Ten minutes ahead: a cleanup at now keeps the token, and one at expiration plus one
        // second removes it.
        Instant expiration = Instant.now().plus(10, ChronoUnit.MINUTES);
        // The last argument is the password that isValidPassword checks below.
        LoginToken token = new LoginToken(UUID.randomUUID(), "authentication", expiration, "secret");
        m_tokenDao.createOrUpdate(token);

        LoginToken read = m_tokenDao.getById(token.getId());
        assertThat(read.getAuthentication()).isEqualTo("authentication");
        // Exact equality with a value based on Instant.now(), so storage must keep the expiration
        // at full precision.
        assertThat(read.getExpiration()).isEqualTo(expiration);
        assertThat(read.isValidPassword("secret")).isTrue();
        assertThat(m_tokenDao.getById(UUID.randomUUID())).isNull();
        assertThat(m_tokenDao.getByIds(List.of(token.getId(), UUID.randomUUID()))).extracting(LoginToken::getId)
                .containsExactly(token.getId());
        assertThat(m_tokenDao.getAll()).extracting(LoginToken::getId).contains(token.getId());
        // saving a token again replaces it
        m_tokenDao.createOrUpdate(new LoginToken(token.getId(), "renewed", expiration, "secret"));
        assertThat(m_tokenDao.getById(token.getId()).getAuthentication()).isEqualTo("renewed");

        // Cleanup at the current time must not remove a token that expires later.
        m_tokenDao.cleanupExpired(Instant.now());
        assertThat(m_tokenDao.getById(token.getId())).isNotNull();
        if (!expiresByTimeToLive()) {
            // One second past expiration, the token must be gone; this check is skipped where the
            // store leaves expiry to its time to live.
            m_tokenDao.cleanupExpired(expiration.plusSeconds(1));
            assertThat(m_tokenDao.getById(token.getId())).isNull();
        }
        m_tokenDao.delete(token.getId());
        assertThat(m_tokenDao.getById(token.getId())).isNull();
    }

    @Test
    void events() {
        UUID siteId = UUID.randomUUID();
        // Truncated to whole seconds, so the events' times have no sub-second part that storage
        // would need to keep.
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The events sit 7200 s, 60 s and 0 s before start. A cutoff at start minus 3600 s
        // therefore falls between the first and the second.
        SiteSAMLEvent first = new SiteSAMLEvent(start.minusSeconds(7200), "INFO", "first", siteId);
        SiteSAMLEvent second = new SiteSAMLEvent(start.minusSeconds(60), "WARN", "second", siteId);
        SiteSAMLEvent third = new SiteSAMLEvent(start, "ERROR", "third", siteId);
        // Written out of time order, so the newest-first order checked below must come from
        // storage and not from insertion.
        m_eventDao.create(second);
        m_eventDao.create(first);
        m_eventDao.create(third);
        // An event on another site at the same time, which the per-site queries must leave out.
        m_eventDao.create(new SiteSAMLEvent(start, "INFO", "other site", UUID.randomUUID()));

        // A limit of 2 keeps only the two newest, third and then second.
        assertThat(m_eventDao.getAllEventsForSite(siteId, 2)).containsExactly(third, second);
        // A limit of 0 returns every event of the site, still newest first.
        assertThat(m_eventDao.getAllEventsForSite(siteId, 0)).containsExactly(third, second, first);
        if (!expiresByTimeToLive()) {
            // Removes only the event at start minus 7200 s, the one older than the cutoff.
            m_eventDao.purgeAllEventsPriorTo(start.minusSeconds(3600));
            assertThat(m_eventDao.getAllEventsForSite(siteId, 0)).containsExactly(third, second);
        }
    }

    @Test
    void entityDescriptors() throws Exception {
        IdentifiableEntityDescriptor descriptor = descriptor();
        m_descriptorDao.createOrUpdate(descriptor);
        // Saving the same descriptor twice must neither fail nor duplicate it, so getByIds below
        // returns it exactly once.
        m_descriptorDao.createOrUpdate(descriptor);
        assertThat(m_descriptorDao.getById(descriptor.getId()).getId()).isEqualTo(descriptor.getId());
        assertThat(m_descriptorDao.getByIds(List.of(descriptor.getId()))).extracting(IdentifiableEntityDescriptor::getId)
                .containsExactly(descriptor.getId());
        assertThat(m_descriptorDao.getAll()).extracting(IdentifiableEntityDescriptor::getId).contains(descriptor.getId());
        // An id that was never stored gives null.
        assertThat(m_descriptorDao.getById("http://localhost/missing/" + UUID.randomUUID())).isNull();

        m_descriptorDao.delete(descriptor.getId());
        assertThat(m_descriptorDao.getById(descriptor.getId())).isNull();
    }

    @Test
    void sessions() throws Exception {
        UUID siteId = UUID.randomUUID();
        // A new session whose security context holds a principal of siteId, so deleteBySiteId can
        // find it later.
        VersionedSessionImpl session = m_sessionFactory.newSession();
        session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY,
                new SecurityContextImpl(new UsernamePasswordAuthenticationToken(user(siteId), null, List.of())));
        // The first save sets version 1, and each later save raises it by one.
        VersionedSession saved = m_sessionDao.createOrUpdate(session);
        assertThat(saved.getVersion()).isEqualTo(1);
        assertThat(m_sessionDao.getVersion(session.getId())).isEqualTo(1);
        VersionedSession read = m_sessionDao.getById(session.getId());
        assertThat(read.getVersion()).isEqualTo(1);
        assertThat((Object) read.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).isNotNull();

        // A save from a stale version is refused.
        assertThat(m_sessionDao.createOrUpdate(read).getVersion()).isEqualTo(2);
        // read still carries version 1 after the save above returned version 2, so saving it again
        // must be refused.
        assertThatThrownBy(() -> m_sessionDao.createOrUpdate(read)).isInstanceOf(VersionMismatchException.class);

        // Two nodes, each with its own cache, merge their concurrent changes.
        VersionedSessionRepositoryImpl nodeA = new VersionedSessionRepositoryImpl(
                new VersionedSessionDaoCachingImpl(m_sessionFactory, m_sessionDao, 10), m_sessionFactory);
        // Each repository wraps its own caching DAO with a size of 10 over the same storage DAO,
        // standing in for two nodes.
        VersionedSessionRepositoryImpl nodeB = new VersionedSessionRepositoryImpl(
                new VersionedSessionDaoCachingImpl(m_sessionFactory, m_sessionDao, 10), m_sessionFactory);
        // Both nodes load version 2 before either saves, so the second save starts from an
        // outdated copy.
        VersionedSessionImpl onA = nodeA.findById(session.getId());
        VersionedSessionImpl onB = nodeB.findById(session.getId());
        onA.setAttribute("a", "1");
        onB.setAttribute("b", "2");
        nodeA.save(onA);
        // Node B saves after node A has raised the version to 3. The test expects B's change to be
        // merged onto A's rather than refused.
        nodeB.save(onB);
        VersionedSessionImpl merged = nodeA.findById(session.getId());
        // Version 2 plus one save from each node gives 4, and both attributes must be present.
        assertThat(merged.getVersion()).isEqualTo(4);
        assertThat((String) merged.getAttribute("a")).isEqualTo("1");
        assertThat((String) merged.getAttribute("b")).isEqualTo("2");

        // Dropping a site's sessions keeps other sessions.
        VersionedSessionImpl anonymous = m_sessionFactory.newSession();
        // A session with no security context, so it belongs to no site and must survive
        // deleteBySiteId.
        m_sessionDao.createOrUpdate(anonymous);
        m_sessionDao.deleteBySiteId(siteId);
        assertThat(m_sessionDao.getById(session.getId())).isNull();
        // getVersion gives null for a session that is gone.
        assertThat(m_sessionDao.getVersion(session.getId())).isNull();
        assertThat(m_sessionDao.getById(anonymous.getId())).isNotNull();
        m_sessionDao.delete(anonymous.getId());
        assertThat(m_sessionDao.getById(anonymous.getId())).isNull();
    }

    /**
     * A login made with a login token survives across requests; changing the site's OIDC settings
     * drops the sessions of that site only.
     */
    @Test
    void loginSurvivesUntilSiteSettingsChange() {
        UUID siteId = UUID.randomUUID();
        // Two logins on different sites, so the delete below can be shown to affect only one of
        // them.
        String cookie = logIn(siteId, "carol@example.com");
        String otherCookie = logIn(UUID.randomUUID(), "dave@example.com");
        // The same cookie is used twice, to show the session is reused across requests. The second
        // call also needs the site id on the page.
        assertThat(page(cookie)).contains("carol@example.com");
        assertThat(page(cookie)).contains("carol@example.com", siteId.toString());

        // Deleting the site's OIDC settings through the private API is the change that must drop
        // that site's sessions.
        ResponseEntity<String> deleted = m_rest.exchange(baseUrl() + "/private/api/oidc?siteId=" + siteId,
                HttpMethod.DELETE, null, String.class);
        assertThat(deleted.getStatusCode()).isEqualTo(HttpStatus.OK);
        // With its session dropped, the old cookie gets the public page without the user's name.
        assertThat(page(cookie)).doesNotContain("carol@example.com");
        // The session on the other site is untouched.
        assertThat(page(otherCookie)).contains("dave@example.com");
    }

    /**
     * Mints a login token for a user of the site, redeems it and returns the session cookie.
     */
    String logIn(UUID siteId, String userName) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Built by hand, with userName inserted unescaped, so a name must not contain quotes or
        // backslashes.
        String json = "{\"authenticatedBy\":\"test\",\"externalAttributes\":{},\"siteId\":\"" + siteId
                + "\",\"authenticationType\":\"SAML\",\"tableauUserData\":{\"userName\":\"" + userName + "\"}}";
        ResponseEntity<String> minted = m_rest.postForEntity(baseUrl() + "/private/api/loginToken",
                new HttpEntity<>(json, headers), String.class);
        // Minting answers 201, with the redeem URL in the Location header.
        assertThat(minted.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        ResponseEntity<String> redeemed = m_rest.getForEntity(minted.getHeaders().getLocation(), String.class);
        // Redeeming answers with a 302 redirect and sets the session cookie.
        assertThat(redeemed.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        String setCookie = redeemed.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        assertThat(setCookie).startsWith("JSESSIONID=");
        // Keeps only name=value; for example, "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc".
        // The header must contain ";", otherwise indexOf gives -1 and substring throws.
        return setCookie.substring(0, setCookie.indexOf(';'));
    }

    String page(String cookie) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        // Loads /public with only the cookie; the body shows which user and site, if any, the
        // session belongs to.
        ResponseEntity<String> page = m_rest.exchange(baseUrl() + "/public", HttpMethod.GET, new HttpEntity<>(headers),
                String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        return page.getBody();
    }

    IdentifiableEntityDescriptor descriptor() throws IOException {
        // Parses the SP metadata on the classpath into a descriptor whose id is its entityID.
        return new IdentifiableEntityDescriptor(m_marshaller.fromXml(resource("local/sp-metadata.xml")));
    }

    static String resource(String path) throws IOException {
        // Reads the whole classpath file as UTF-8; a missing file ends in an IOException.
        return StreamUtils.copyToString(new ClassPathResource(path).getInputStream(), StandardCharsets.UTF_8);
    }

    static SiteSAMLUserDetails user(UUID siteId) {
        // The principal whose site id ties a session to siteId; the other arguments are fixed test
        // values.
        return new SiteSAMLUserDetails("test", false, false, Map.of(), siteId, AuthenticationType.SAML,
                new TableauUserData("erin@example.com", null, null, null, null), false, null);
    }
}
