/*
 * Customizes Spring Boot's embedded Jetty server. When the web app context is post-processed, it
 * makes startup failures fatal. It can add a second plain HTTP connector on a configured or
 * randomly chosen port and publish that port as an environment property. It then registers
 * customizers for forwarded-header handling, hiding the server version, JMX beans and an access
 * log. The customizers only register work here; the base factory runs them against the Jetty
 * Server it builds, and the extra-port customizer is registered before the HTTP configuration one.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.JettyAccessLogger;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;
import org.springframework.util.SocketUtils;

@Component
public class SiteSAMLEmbeddedServletContainerFactory extends JettyServletWebServerFactory {
    private static final String LOG_DIR_SYSTEM_PROPERTY = "log.dir";
    /**
     * Key under which the extra HTTP port is published, so other beans can find the actual port
     * even when it was chosen at random.
     */
    private static final String HTTP_PORT_PROPERTY_NAME = "local.server.http_port";

    private final Logger m_log = LoggerFactory.getLogger(getClass());

    @Autowired
    private SiteSAMLConfig m_config;
    @Autowired
    private ServerProperties m_serverProperties;
    @Autowired
    private ApplicationContext m_applicationContext;

    @Override
    protected void postProcessWebAppContext(WebAppContext webAppContext) {
        super.postProcessWebAppContext(webAppContext);

        configureStartupExceptions(webAppContext);

        // A null port means no extra connector; 0 means pick any free TCP port. For example, a
        // configured 0 might resolve to a free port that is then published.
        if (m_config.getHttpPort() != null) {
            int port = (m_config.getHttpPort() == 0)
                    ? SocketUtils.findAvailableTcpPort()
                    : m_config.getHttpPort();

            // Publish the selected, potentially random, port as an environment property.
            setEnvironmentProperty(m_applicationContext, HTTP_PORT_PROPERTY_NAME, port);

            // The extra connector binds to the same address as the server.address setting.
            InetSocketAddress address = new InetSocketAddress(m_serverProperties.getAddress(), port);

            // Passing -1 for acceptors and selectors lets Jetty choose its default counts.
            addServerCustomizers(new AdditionalHttpPortCustomizer(address, -1, -1));
        }

        // Because the extra connector's customizer is registered first, the HTTP configuration
        // customizer's loop over connectors also reaches that connector when customizers run in
        // registration order.
        addServerCustomizers(
                new HttpConfigurationCustomizer(),
                new JmxCustomizer(),
                new RequestLogCustomizer()
        );
    }

    /**
     * Recursing first sets the property on the root context and then on each child down to this
     * one. Contexts that are not configurable are skipped, but their parents are still updated.
     */
    private void setEnvironmentProperty(ApplicationContext context, String name, Object value) {
        // Set the property on the parent contexts as well, going up the context tree.
        if (context.getParent() != null) {
            setEnvironmentProperty(context.getParent(), name, value);
        }

        if (!(context instanceof ConfigurableApplicationContext)) {
            return;
        }
        ConfigurableEnvironment environment = ((ConfigurableApplicationContext) context).getEnvironment();
        MutablePropertySources sources = environment.getPropertySources();
        // Reuses an existing "server.ports" source when present. Its backing object must be a Map
        // for the put below to work.
        PropertySource<?> source = sources.get("server.ports");
        if (source == null) {
            source = new MapPropertySource("server.ports", new HashMap<>());
            // addFirst gives the source the highest precedence, so the published port overrides
            // any other property with the same name.
            sources.addFirst(source);
        }
        ((Map<String, Object>)source.getSource()).put(name, value);
    }

    /**
     * Adds one connector beside whatever the factory already configured, rather than replacing the
     * main port.
     */
    private static class AdditionalHttpPortCustomizer implements JettyServerCustomizer {

        private final InetSocketAddress m_address;
        private final int m_acceptors;
        private final int m_selectors;

        public AdditionalHttpPortCustomizer(InetSocketAddress address, int acceptors, int selectors) {
            m_address = address;
            m_acceptors = acceptors;
            m_selectors = selectors;
        }

        @Override
        public void customize(Server server) {
            // The array grows by one and keeps the existing connectors in order, with the new one
            // placed last.
            Connector[] connectors = Arrays.copyOf(server.getConnectors(), server.getConnectors().length + 1);
            connectors[connectors.length - 1] = getConnector(server);
            server.setConnectors(connectors);
        }

        private Connector getConnector(Server server) {
            ServerConnector connector = new ServerConnector(server, m_acceptors, m_selectors);
            connector.setHost(m_address.getHostName());
            connector.setPort(m_address.getPort());
            return connector;
        }
    }

    private class HttpConfigurationCustomizer implements JettyServerCustomizer {
        @Override
        public void customize(Server server) {
            for (Connector connector : server.getConnectors()) {
                if (connector instanceof ServerConnector) {
                    // Only ServerConnectors with an HTTP connection factory are adjusted; other
                    // connector types are left alone.
                    HttpConnectionFactory connectionFactory = ((ServerConnector) connector).getConnectionFactory(HttpConnectionFactory.class);
                    if (connectionFactory != null) {
                        customizeJettyHttpConfiguration(connectionFactory.getHttpConfiguration());
                    }
                }
            }
        }

        private void customizeJettyHttpConfiguration(HttpConfiguration config) {
            ForwardedRequestCustomizer frc = new ForwardedRequestCustomizer();
            // Setting the RFC 7239 Forwarded header name to null disables it, so only the
            // X-Forwarded-style headers are applied to requests.
            frc.setForwardedHeader(null);
            config.addCustomizer(frc);

            // Don't reveal the server version
            config.setSendServerVersion(false);
        }
    }

    private class JmxCustomizer implements JettyServerCustomizer {
        @Override
        public void customize(Server server) {
            // Registers the Jetty server's components with the JVM platform MBean server, so they
            // are visible over JMX.
            MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
            server.addBean(mbContainer);
        }
    }

    private class RequestLogCustomizer implements JettyServerCustomizer {
        @Override
        public void customize(Server server) {
            // The directory comes from the log.dir system property, or "logs" relative to the
            // working directory when it is unset.
            File logDir = getLogDir();

            // Any failure to prepare the directory is logged and the server still starts, just
            // without a request log.
            try {
                ensureDirectoryIsWritable(logDir);
            } catch (Exception e) {
                m_log.error("Unable to put request logs into " + logDir.getAbsolutePath(), e);
                return;
            }

            JettyAccessLogger requestLog = new JettyAccessLogger(m_config.getAccessLogFormat());
            // The metadata is read from a request attribute. An absent or non-Map attribute yields
            // an empty map, so the logger always receives a map.
            requestLog.setExtractRequestMetadata(req -> {
                Object accessLogMetadata = req.getAttribute(AdminLogger.REQUEST_ATTRIBUTE_ACCESS_LOG_METADATA);
                if (accessLogMetadata instanceof Map) {
                    return (Map<String, String>)accessLogMetadata;
                }
                return Collections.emptyMap();
            });

            server.setRequestLog(requestLog);
        }

        /**
         * Will try to create the directory if does not exist, but fail
         * if the log directory is actually a file.
         */
        private void ensureDirectoryIsWritable(File logDir) {
            // mkdir creates only the last path element, and its result is ignored. If a parent is
            // missing, the isDirectory check below throws instead.
            if (!logDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                logDir.mkdir();
            }
            if (!logDir.isDirectory()) {
                throw new RuntimeException(logDir.getAbsolutePath() + " exists but is not a directory");
            }
            if (!logDir.canWrite()) {
                throw new RuntimeException(logDir.getAbsolutePath() + " directory is not writable");
            }
        }

        private File getLogDir() {
            File logDir = new File(System.getProperty(LOG_DIR_SYSTEM_PROPERTY, "logs"));
            m_log.info("Request logs will be written into {} (based on the value of the {} system property)",
                    logDir.getAbsolutePath(),
                    LOG_DIR_SYSTEM_PROPERTY);
            return logDir;
        }
    }

    /**
     * With this flag set, an exception while the web app context starts propagates and fails
     * server startup instead of leaving the context unavailable.
     */
    public void configureStartupExceptions(WebAppContext webAppContext) {
        // Make sure Jetty errors out when configs fail to initialize.
        webAppContext.setThrowUnavailableOnStartupException(true);
    }
}
