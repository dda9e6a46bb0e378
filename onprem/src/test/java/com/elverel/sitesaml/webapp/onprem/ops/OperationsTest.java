/*
 * Starts the program once with the scheduled admin-log purge, both throttles, CSP and an access
 * log format switched on, and checks each of them over real HTTP. Requests go through get and
 * sendPassword, which set X-Forwarded-For, so each test drains only the buckets of its own
 * addresses. Effects that follow the response, the purge and the log line, are awaited with
 * within.
 */
package com.elverel.sitesaml.webapp.onprem.ops;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Admin log purge, throttling, the access log and CSP in one context. Every public request
 * names its own client address (X-Forwarded-For, which Jetty honours), so that the per-IP throttle of one
 * request per second spares the tests that do not exercise it. The SAML algorithms come from the settings, which
 * blocklist no digest algorithm.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestPropertySource(properties = {
        "sitesaml.purgeAdminLogs=true", "sitesaml.purgeAdminLogsCron=*/2 * * * * *",
        "sitesaml.purgeAdminLogsOlderThanHours=0",
        "throttleAllRequests.enable=true", "throttleAllRequests.threadsPerIP=0.001", "throttleAllRequests.burstiness=0.001",
        "throttleLoginAttempts.enable=true", "throttleLoginAttempts.ratePerEmail=0.001", "throttleLoginAttempts.burstiness=2",
        "content-security-policy.enabled=true",
        "sitesaml.accessLogFormat=ACCESS %m %U %s", "sitesaml.useConfigKeysForSAMLSupportGeneration=true"})
class OperationsTest extends AbstractProgramTest {

    // Picked once at class load and handed to the server in ownServer, so BASE_URL matches the
    // listening port.
    private static final int PORT = freePort();

    private static final String BASE_URL = "http://localhost:" + PORT;

    // Runs before the context is built, so the server starts on PORT.
    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        register(registry, PORT);
    }

    @Test
    void purgeRemovesAdminLogsOlderThanTheLimit() throws Exception {
        // A fresh site keeps the log read below free of other tests' entries.
        String site = UUID.randomUUID().toString();
        String log = BASE_URL + "/private/api/adminLog?siteId=" + site;
        boolean logged = false;
        // the purge runs every 2 s and may fall between writing and reading
        for (int i = 0; i < 5 && !logged; i++) {
            m_rest.delete(BASE_URL + "/private/api/siteConfiguration?siteId=" + site);
            logged = m_rest.getForObject(log, String.class).contains("SAML configuration deleted");
        }
        assertThat(logged).isTrue();
        // With purgeAdminLogsOlderThanHours=0 every entry qualifies and the cron fires every 2 s,
        // so within 5 s the log should read as the empty JSON array.
        assertThat(within(5000, () -> m_rest.getForObject(log, String.class).equals("[]"))).isTrue();
    }

    @Test
    void throttlesOneClientAddressPastItsBucket() throws Exception {
        int status = 0;
        // Stops at the first 429; four tries allow for a token that refills while the loop runs.
        for (int i = 0; i < 4 && status != 429; i++) {
            status = get("/public/idp/metadata", "127.0.0.21").getStatusCodeValue();
        }
        assertThat(status).isEqualTo(429);
        // Another address has a bucket of its own and is served at once.
        assertThat(get("/public/idp/metadata", "127.0.0.22").getStatusCodeValue()).isEqualTo(200);
        // The drained address still gets the management health path, which the throttle is
        // expected to spare.
        assertThat(get("/private/management/health", "127.0.0.21").getStatusCodeValue()).isEqualTo(200);
        // one token a second comes back
        Thread.sleep(1100);
        assertThat(get("/public/idp/metadata", "127.0.0.21").getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void throttlesRepeatedFailedPasswordsForOneEmailFromAnyAddress() {
        int[] statuses = new int[4];
        for (int i = 0; i < statuses.length; i++) {
            // Each attempt comes from a new address, so only a limit kept per email can produce
            // the 429.
            statuses[i] = sendPassword("user@example.com", "127.0.1." + (i + 1));
        }
        // With ratePerEmail=0.001 and burstiness=2, three wrong passwords pass as 401 and the
        // fourth is refused.
        assertThat(statuses).containsExactly(401, 401, 401, 429);
        // A different email has its own count and still gets 401.
        assertThat(sendPassword("other@example.com", "127.0.1.9")).isEqualTo(401);
    }

    @Test
    void contentSecurityPolicyWithAFreshNonceOnPublicPaths() {
        String first = get("/public/keepAlive", "127.0.2.1").getHeaders().getFirst("Content-Security-Policy");
        String second = get("/public/keepAlive", "127.0.2.2").getHeaders().getFirst("Content-Security-Policy");
        // Expects a 10-character alphanumeric nonce, and an absolute report-uri on this server at
        // the end.
        assertThat(first).containsPattern("'nonce-[A-Za-z0-9]{10}'")
                .endsWith("report-uri " + BASE_URL + "/public/cspReport");
        // Each response carries its own nonce, so the two headers differ.
        assertThat(second).isNotEqualTo(first);
        // Private paths get no policy header.
        assertThat(get("/private/management/health", "127.0.2.3").getHeaders())
                .doesNotContainKey("Content-Security-Policy");
    }

    @Test
    void accessLogLinesFollowTheFormatAndNameRequestAndSite(CapturedOutput output) throws Exception {
        String site = UUID.randomUUID().toString();
        m_rest.exchange(RequestEntity.get(URI.create(BASE_URL + "/public/keepAlive?siteId=" + site))
                .header("X-Amzn-Trace-Id", "trace-" + site).header("X-Forwarded-For", "127.0.3.1").build(), String.class);
        // The format ACCESS %m %U %s renders this request as 'ACCESS GET /public/keepAlive 200'
        // (method, path without the query, status), after the bracketed trace id and site. The
        // line may be written after the response, hence the polling.
        assertThat(within(5000, () -> Arrays.stream(output.getOut().split("\n")).anyMatch(line ->
                line.contains("[trace-" + site + "] [" + site + "]") && line.endsWith("ACCESS GET /public/keepAlive 200"))))
                .isTrue();
    }

    private ResponseEntity<String> get(String path, String clientAddress) {
        return m_rest.exchange(RequestEntity.get(URI.create(BASE_URL + path))
                .header("X-Forwarded-For", clientAddress).build(), String.class);
    }

    private int sendPassword(String email, String clientAddress) {
        return m_rest.exchange(RequestEntity.post(URI.create(BASE_URL + "/public/prelogin/sendPassword"))
                .header("X-Forwarded-For", clientAddress).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body("email=" + email + "&password=wrong"), String.class).getStatusCodeValue();
    }

    // Checks the condition at least once, then every 100 ms, and gives false only when a check
    // fails after the deadline, so the last check may come one sleep late; 5000 ms allows about 50
    // checks.
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
