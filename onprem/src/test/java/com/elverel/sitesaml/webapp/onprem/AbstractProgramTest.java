/*
 * Starts the whole program once per test class on a port chosen before the context loads, so tests
 * can reach it over HTTP at BASE_URL. freePort picks the port during static initialization, and
 * serverProperties publishes it as program.test.port. The @SpringBootTest placeholders then turn
 * that value into server.port and the external URL. register lets a subclass override both values
 * for a context of its own.
 */
package com.elverel.sitesaml.webapp.onprem;

import com.elverel.sitesaml.webapp.Main;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the program as {@link Main} joins it, with its own settings (profile inmemory), on a free port
 * that the external URL names. A subclass whose settings start another context registers its own
 * {@code server.port} and {@code sitesaml.externalUrl} (which the error page follows) with a
 * {@link DynamicPropertySource}: they take precedence over the ones below, so the two contexts, both
 * kept in the test context cache, do not share a port. The program is stopped after each test class:
 * the admin-log appender is bound to the storage of the program started last.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=${program.test.port:0}",
        "sitesaml.externalUrl=http://localhost:${program.test.port:0}" })
public abstract class AbstractProgramTest {

    // Picked once, when the class loads, and shared by every subclass in the JVM. The port is only
    // known to be free at the moment freePort closes its socket.
    protected static final int PORT = freePort();

    protected static final String BASE_URL = "http://localhost:" + PORT;

    // A plain TestRestTemplate, not bound to the context, so every call needs a full URL.
    protected final TestRestTemplate m_rest = new TestRestTemplate();

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) {
        // Registered as a supplier. The ":0" defaults in the placeholders apply only when this
        // registration is absent.
        registry.add("program.test.port", () -> PORT);
    }

    /**
     * Gives the context of a subclass with other settings its own port and the given settings.
     */
    protected static void register(DynamicPropertyRegistry registry, int port, String... properties) {
        // Follows the given port, so the external URL and the server port always agree.
        String baseUrl = "http://localhost:" + port;
        registry.add("server.port", () -> port);
        registry.add("sitesaml.externalUrl", () -> baseUrl);
        for (String property : properties) {
            // Splits at the first "=" only, so a value may itself contain "="; "a=b=c" registers a
            // with the value b=c. Each string must contain "=", otherwise pair[1] fails when the
            // supplier runs.
            String[] pair = property.split("=", 2);
            registry.add(pair[0], () -> pair[1]);
        }
    }

    protected static int freePort() {
        // Port 0 makes the operating system pick a free port. try-with-resources closes the
        // socket, so the server can bind that port afterward.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
