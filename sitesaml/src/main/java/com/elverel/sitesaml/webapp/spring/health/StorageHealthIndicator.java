/*
 * Reports storage UP or DOWN to Spring Boot actuator health by asking the health-check DAO on each
 * call. A false answer and a thrown exception both give DOWN and are logged at error level. Only
 * the exception case attaches the exception to the health details.
 */
package com.elverel.sitesaml.webapp.spring.health;

import com.elverel.sitesaml.core.storage.dao.IHealthCheckDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

/**
    Reports the health of storage as returned by the health check dao.
 */
@Component
public class StorageHealthIndicator implements HealthIndicator
{

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    @Autowired
    private IHealthCheckDao m_dao;

    @Override
    public Health health()
    {
        Health.Builder okayStatus = Health.up();
        Health.Builder badStatus;
        // Ask the dao whether storage is healthy
        try
        {
            if (m_dao.healthy())
            {
                // The early return is the only UP path; every other path falls through to
                // badStatus.
                return okayStatus.build();
            }
            else
            {
                // The log names the DAO's runtime class because a false answer carries no reason.
                LOG.error("DOWN due to an unspecified problem returned by {}", m_dao.getClass().getName());
                badStatus = Health.down();
            }
        }
        catch (Exception ex)
        {
            // Only the message is logged, not the stack trace. Health.down(ex) still records the
            // exception in the reported details.
            LOG.error("DOWN due to {}", ex.getMessage());
            badStatus = Health.down(ex);
        }
        return badStatus.build();
    }
}
