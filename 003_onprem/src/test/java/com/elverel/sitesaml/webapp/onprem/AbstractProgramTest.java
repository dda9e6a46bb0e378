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
 * that the external URL names. The program is stopped after each test class: every class uses the same
 * port, and a class with other settings starts another program.
 */
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
public abstract class AbstractProgramTest {

    protected static final int PORT = freePort();

    protected static final String BASE_URL = "http://localhost:" + PORT;

    protected final TestRestTemplate m_rest = new TestRestTemplate();

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        registry.add("sitesaml.externalUrl", () -> BASE_URL);
        registry.add("sitesaml.errorRedirectUrl", () -> BASE_URL + "/error.html");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
