package com.elverel.sitesaml.webapp.spring.config;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;
import com.ryantenney.metrics.spring.config.annotation.EnableMetrics;
import com.ryantenney.metrics.spring.config.annotation.MetricsConfigurerAdapter;

import javax.management.MBeanServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sets the metrics configuration. This class registers the session histograms and reports metrics to JMX
 */
@ConditionalOnProperty("metrics.enable")
@Configuration
@EnableMetrics
public class MetricsConfiguration extends MetricsConfigurerAdapter
{

    private final Logger m_log = LoggerFactory.getLogger(getClass());

    @Autowired
    private MetricRegistry m_registry;

    @Bean(name = "sessionSizeHistogram")
    public Histogram sessionSizeHistogram()
    {
        // MetricRegistry.register throws IllegalArgumentException if the name is already
        // registered, so each histogram name must stay unique. The exponentially decaying
        // reservoir weights recent samples more heavily than old ones.
        return m_registry.register("com.elverel.sitesaml.core.session.size",
                new Histogram(new ExponentiallyDecayingReservoir()));
    }
    @Bean(name = "sessionVersionHistogram")
    public Histogram sessionVersionHistogram()
    {
        // Same registration rule applies: this name must differ from every other metric in the
        // registry.
        return m_registry.register("com.elverel.sitesaml.core.session.version",
                new Histogram(new ExponentiallyDecayingReservoir()));
    }

    /**
     * if the MBeanServer is created, it is exported from JMX by being autowired in to this configuration
     * and creating the JmxReporter to record the values in registry in to JMX
     * @param mbeanServer the MBeanServer to tell the JmxReporter which JMX to write to
     *
     */
    @Autowired(required = false)
    public void jmxReporter(MBeanServer mbeanServer) // will be created if spring.jmx.enabled is true
    {
        // Without an MBeanServer, metrics are still collected in the registry but are not exported
        // to JMX.
        if (mbeanServer == null)
        {
            m_log.info("Reporting of application metrics via JMX is disabled; ensure that 'spring.jmx.enabled' setting is not 'false'");
            return;
        }

        // Metrics appear under the "codahale" JMX domain. Nothing is published until start() is
        // called on the built reporter.
        registerReporter(JmxReporter.forRegistry(m_registry).registerWith(mbeanServer).inDomain("codahale").build()).start();
    }
}
