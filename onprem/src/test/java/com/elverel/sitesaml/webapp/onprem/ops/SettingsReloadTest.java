/*
 * Runs the program on the jdbc profile with its connection settings in a file it writes itself,
 * first with a reachable database URL. One test rewrites the file and, after each refresh-scope
 * event, expects health to follow the URL: DOWN for a missing database, UP again once the URL is
 * restored. The other posts a SAML request and reads the session-size histogram from the platform
 * MBean server.
 */
package com.elverel.sitesaml.webapp.onprem.ops;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.sitesaml.webapp.Main;
import com.elverel.sitesaml.webapp.onprem.AbstractProgramTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Settings reload and metrics over JMX on the jdbc profile. The jdbc settings come from a
 * file outside the jar, named on the command line as an on-prem install does.
 */
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        args = "--spring.config.additional-location=file:./target/reload-test/connections.properties")
@TestPropertySource(properties = {"spring.profiles.active=jdbc", "sitesaml.monitorConfigFiles=true",
        "metrics.enable=true", "spring.jmx.enabled=true"})
class SettingsReloadTest extends AbstractProgramTest {

    private static final int PORT = freePort();

    private static final String BASE_URL = "http://localhost:" + PORT;

    @DynamicPropertySource
    static void ownServer(DynamicPropertyRegistry registry) {
        register(registry, PORT);
    }

    // Resolved against the working directory, the same file the command-line argument names.
    private static final Path SETTINGS = Paths.get("target/reload-test/connections.properties");

    private static final String GOOD_URL = "jdbc.url=jdbc:postgresql://127.0.0.1:5432/sitesaml\n";

    static {
        // Runs at class load, before Spring starts, so the file named on the command line exists.
        // It must stay below SETTINGS, which is no constant and would still be null in a block
        // placed above it.
        write(GOOD_URL);
    }

    @Autowired
    private ConfigurableApplicationContext m_context;

    @Test
    void changedJdbcSettingsRebuildTheDataSource() throws Exception {
        // Each refresh releases one permit and each wait below takes one, so the two rewrites are
        // awaited in turn.
        Semaphore refreshes = new Semaphore(0);
        m_context.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (event instanceof RefreshScopeRefreshedEvent) {
                refreshes.release();
            }
        });
        assertThat(health()).contains("UP");
        write("jdbc.url=jdbc:postgresql://127.0.0.1:5432/no_such_database\n");
        // The watcher reloads asynchronously; health is read only after the refresh arrives,
        // within 10 s.
        assertThat(refreshes.tryAcquire(10, TimeUnit.SECONDS)).isTrue();
        assertThat(health()).contains("DOWN");
        write(GOOD_URL);
        assertThat(refreshes.tryAcquire(10, TimeUnit.SECONDS)).isTrue();
        assertThat(health()).contains("UP");
    }

    @Test
    void sessionHistogramsArePublishedOverJmx() throws Exception {
        // a SAML request starts a session, which is saved
        SamlRequests.postAuthnRequest(m_rest, BASE_URL, null);
        // Count is read as a Long and is positive once at least one session size has been
        // recorded.
        Object count = ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("codahale:name=com.elverel.sitesaml.core.session.size,type=histograms"), "Count");
        assertThat((Long) count).isPositive();
    }

    private String health() {
        return m_rest.getForObject(BASE_URL + "/private/management/health", String.class);
    }

    /** Replaces the file in one step, as an editor saving it does, so the watcher sees one change. */
    private static void write(String settings) {
        try {
            Files.createDirectories(SETTINGS.getParent());
            // A sibling file keeps source and target on one file system, which ATOMIC_MOVE needs;
            // across file systems the move would fail rather than copy.
            Path next = Files.writeString(SETTINGS.resolveSibling("next.properties"), settings);
            Files.move(next, SETTINGS, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Unchecked so the static initializer, which cannot throw checked exceptions, can call
            // this method.
            throw new UncheckedIOException(e);
        }
    }
}
