package com.elverel.sitesaml.webapp.onprem;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Listens for the "ApplicationReadyEvent", which indicates that application services are initialized
 * and available, and then publishes a one-time RefreshEvent so that properties from externalized
 * configuration (such as connections.properties) are reloaded into the application.
 *
 * The listener runs with the lowest precedence so that it is handled after the other listeners.
 */
@Component
@ConditionalOnExpression("${sitesaml.monitorConfigFiles}")
public class ReloadConfigFilesBean {

    @Autowired
    ApplicationEventPublisher publisher;
    private static final Logger log = LoggerFactory.getLogger(ReloadConfigFilesBean.class);

    // ensures the refresh is only published once
    private AtomicBoolean configFilesAlreadyLoaded = new AtomicBoolean(false);
    /**
     * This becomes true after the first ready event and never goes back to false.
     */
    public boolean isConfigFilesAlreadyLoaded() {
        return configFilesAlreadyLoaded.get();
    }

    /**
     * Call this method when the ApplicationReady event is reached.
     * Publish the RefreshEvent for the application.
     *
     * @param event the application ready event
     */
    @EventListener
    @Order(Ordered.LOWEST_PRECEDENCE) // last event handled
    public void onApplicationReady(final ApplicationReadyEvent event) {
        // compareAndSet lets only one caller publish, even if the ready event is delivered more
        // than once or on several threads at the same time.
        if(configFilesAlreadyLoaded.compareAndSet(false, true)){
            log.info("Reloading properties from externalized configuration");
            publisher.publishEvent(new RefreshEvent(this, "Refresh event to reload external properties", "Reload JDBC configuration from " + "connections.properties into Spring boot"));
        }
    }
}
