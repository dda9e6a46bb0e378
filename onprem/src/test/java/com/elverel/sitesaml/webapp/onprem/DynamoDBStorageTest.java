/*
 * Runs AbstractStorageTest's shared storage contract on the dynamodb profile, on its own free port
 * and with a session cache of 100 entries. It adds one check that the health endpoint follows the
 * sessions table. Shutting down the sessions client must turn health into 503 DOWN, and the
 * finally block re-creates the table so later tests again see UP.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.elverel.sitesaml.webapp.spring.config.DynamoDBContext;
import com.elverel.spring.session.impl.DynamoDBSessionRow;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The storage contract on the dynamodb profile (embedded stand-in), with the session cache on.
 */
@ActiveProfiles("dynamodb")
class DynamoDBStorageTest extends AbstractStorageTest {

    /**
     * Chosen once when the class loads, so every property registration uses the same port.
     */
    private static final int OWN_PORT = freePort();

    @Autowired
    @Qualifier("amazonDynamoDB_sessions")
    private AmazonDynamoDB m_sessionsDynamoDB;

    @Autowired
    @Qualifier("dynamoDBMapper_sessions")
    private DynamoDBMapper m_sessionsMapper;

    @Autowired
    private DynamoDBContext.DynamoDBConfig m_dynamoDBConfig;

    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        // The cache size is passed as an extra property on top of what register sets for the port.
        register(registry, OWN_PORT, "spring-session.cacheSize=100");
    }

    @Override
    boolean expiresByTimeToLive() {
        return true;
    }

    @Test
    void healthIsDownWithoutTheSessionsTable() {
        assertThat(health().getStatusCode()).isEqualTo(HttpStatus.OK);
        // After shutdown the sessions client can no longer reach the table, and the aggregate
        // health must report DOWN.
        m_sessionsDynamoDB.shutdown();
        try {
            ResponseEntity<String> down = health();
            assertThat(down.getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
            assertThat(down.getBody()).contains("\"status\":\"DOWN\"");
        } finally {
            // In finally so that a failed assertion still restores a usable sessions table; the
            // last assertion then proves health recovered to 200.
            m_dynamoDBConfig.getSessions().initializeTable(m_sessionsDynamoDB, m_sessionsMapper, DynamoDBSessionRow.class);
        }
        assertThat(health().getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private ResponseEntity<String> health() {
        return m_rest.getForEntity(baseUrl() + "/private/management/health", String.class);
    }
}
