/*
 * Runs the shared storage contract on the jdbc profile, on its own free port, and adds a health
 * check that follows database reachability. It pushes a property source naming an unused port to
 * the front of the environment and refreshes the refresh scope so the data source is rebuilt from
 * it, then expects 503 DOWN. It removes the source and refreshes again so later tests get the real
 * database back.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The storage contract on the jdbc profile (PostgreSQL of .ci/run, schema by Flyway).
 */
@ActiveProfiles("jdbc")
class JdbcStorageTest extends AbstractStorageTest {

    private static final int OWN_PORT = freePort();

    @Autowired
    private ConfigurableEnvironment m_environment;

    @Autowired
    private RefreshScope m_refreshScope;

    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        register(registry, OWN_PORT);
    }

    /**
     * The data source is rebuilt on refresh from the current jdbc.* settings: pointed at a port where
     * no database listens, the health turns DOWN; pointed back, UP.
     */
    @Test
    void healthIsDownWhileTheDatabaseCannotBeReached() {
        assertThat(health().getStatusCode()).isEqualTo(HttpStatus.OK);
        // addFirst gives this source precedence over all others, so jdbc.url resolves to it.
        // freePort yields a port nothing was listening on when it was picked.
        m_environment.getPropertySources().addFirst(new MapPropertySource("unreachable",
                Map.of("jdbc.url", "jdbc:postgresql://127.0.0.1:" + freePort() + "/sitesaml")));
        // Without the refresh, the existing data source would keep its old settings and health
        // would stay UP.
        m_refreshScope.refreshAll();
        try {
            ResponseEntity<String> down = health();
            assertThat(down.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
            assertThat(down.getBody()).contains("\"status\":\"DOWN\"");
        } finally {
            // In finally so that a failed assertion cannot leave the unreachable URL in place; the
            // removal only takes effect after the second refresh.
            m_environment.getPropertySources().remove("unreachable");
            m_refreshScope.refreshAll();
        }
        assertThat(health().getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private ResponseEntity<String> health() {
        return m_rest.getForEntity(baseUrl() + "/private/management/health", String.class);
    }
}
