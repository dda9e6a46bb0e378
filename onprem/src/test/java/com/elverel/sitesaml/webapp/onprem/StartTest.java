/*
 * Checks that a freshly started program answers its management health endpoint over loopback with
 * HTTP 200 and a JSON status of UP.
 */
package com.elverel.sitesaml.webapp.onprem;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class StartTest extends AbstractProgramTest {

    @Test
    void healthIsUp() {
        ResponseEntity<String> health = m_rest.getForEntity(BASE_URL + "/private/management/health", String.class);
        assertThat(health.getStatusCode()).isEqualTo(HttpStatus.OK);
        // This is a plain substring match, so the body must be compact JSON with no space around
        // the colon.
        assertThat(health.getBody()).contains("\"status\":\"UP\"");
    }
}
