/*
 * Starts a server of its own on a free port with readOnly=true on the jdbc profile, then checks
 * two things against the shared database. A stored OIDC configuration is still served over the
 * private API and health stays OK, while a PUT is answered 503 and leaves the row unchanged. Every
 * mutating method of the six injected DAO beans is also called directly and must throw
 * ReadOnlyDataAccessException. Rows are written and removed through a JDBCSiteOIDCConfigurationDao
 * built on the same JdbcTemplate, not through the read-only beans.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.sitesaml.core.storage.dao.IEntityDescriptorDao;
import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.dao.ISiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLConfigurationDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.dao.ISiteSAMLUserDao;
import com.elverel.sitesaml.core.storage.dao.exception.ReadOnlyDataAccessException;
import com.elverel.sitesaml.core.storage.dao.jdbc.JDBCSiteOIDCConfigurationDao;
import com.elverel.sitesaml.core.storage.model.SiteOIDCConfiguration;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * readOnly=true on the jdbc profile: what is stored can be read, every write through a DAO is
 * refused with 503.
 */
@ActiveProfiles("jdbc")
class ReadOnlyStorageTest extends AbstractProgramTest {

    /**
     * Chosen once, when the class loads, so that the dynamic property source and BASE always name
     * the same port.
     */
    private static final int OWN_PORT = freePort();

    private static final String BASE = "http://localhost:" + OWN_PORT;

    @Autowired
    private JdbcTemplate m_jdbcTemplate;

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

    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        // Passes OWN_PORT and the readOnly=true setting to the inherited register; BASE relies on
        // this context listening on that port.
        register(registry, OWN_PORT, "readOnly=true");
    }

    @Test
    void readsWorkAndWritesAreRefused() {
        // Stored by another (writing) node of the same database.
        UUID siteId = UUID.randomUUID();
        // Built directly on the template rather than injected, so its writes go through even
        // though the injected DAOs refuse them. It stands in for a writing node that shares the
        // database.
        JDBCSiteOIDCConfigurationDao writer = new JDBCSiteOIDCConfigurationDao(m_jdbcTemplate);
        writer.createOrUpdate(new SiteOIDCConfiguration(siteId, true, "stored", null, false));
        ResponseEntity<String> read = m_rest.getForEntity(BASE + "/private/api/oidc?siteId=" + siteId, String.class);
        assertThat(read.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The alias "stored" given to the constructor above shows that the body came from the row
        // just written.
        assertThat(read.getBody()).contains("\"knownProviderAlias\":\"stored\"");
        assertThat(m_rest.getForEntity(BASE + "/private/management/health", String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);

        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> write = m_rest.exchange(BASE + "/private/api/oidc?siteId=" + siteId, HttpMethod.PUT,
                new HttpEntity<>("{\"enabled\":false}", json), String.class);
        // A refused write surfaces to the client as 503 with a "read-only mode" message, not as a
        // generic server error.
        assertThat(write.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
        assertThat(write.getBody()).contains("read-only mode");
        // Reading back through the injected DAO shows the refused PUT did not change enabled,
        // which stays true as written.
        assertThat(m_oidcDao.getById(siteId).isEnabled()).isTrue();
        // Only the direct writer can remove the row; the injected DAO would refuse.
        writer.delete(siteId);
    }

    @Test
    void everyMutatingDaoMethodIsRefused() {
        UUID id = UUID.randomUUID();
        // Null arguments and a random id are enough only because the refusal must come before any
        // argument is used. A DAO that touched its argument first would throw NullPointerException
        // and fail the isInstanceOf check.
        List<ThrowingCallable> writes = List.of(
                () -> m_samlDao.createOrUpdate(null), () -> m_samlDao.delete(id),
                () -> m_oidcDao.createOrUpdate(null), () -> m_oidcDao.delete(id),
                () -> m_userDao.createOrUpdate(null), () -> m_userDao.delete(id), () -> m_userDao.deleteBySiteId(id),
                () -> m_tokenDao.createOrUpdate(null), () -> m_tokenDao.delete(id),
                () -> m_tokenDao.cleanupExpired(Instant.now()),
                () -> m_eventDao.create(null), () -> m_eventDao.purgeAllEventsPriorTo(Instant.now()),
                () -> m_descriptorDao.createOrUpdate(null), () -> m_descriptorDao.delete("x"));
        // The checks run in list order, so a failure names the first write that did not throw
        // ReadOnlyDataAccessException.
        writes.forEach(write -> assertThatThrownBy(write).isInstanceOf(ReadOnlyDataAccessException.class));
    }
}
