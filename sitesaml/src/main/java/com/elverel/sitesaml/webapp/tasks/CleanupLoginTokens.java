/*
 * Deletes expired login tokens on the loginToken.cleanupCron schedule, using the injected clock's
 * current instant as the expiry cutoff. The bean exists only when both loginToken properties are
 * set and not false.
 */
package com.elverel.sitesaml.webapp.tasks;

import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty({"loginToken.cleanupCron", "loginToken.enabled"})
public class CleanupLoginTokens {

    @Autowired
    ILoginTokenDao m_loginTokenDao;

    @Autowired Clock m_clock;

    @Scheduled(cron = "${loginToken.cleanupCron}")
    public void run() {
        // The injected Clock, not the system time, decides which tokens count as expired.
        m_loginTokenDao.cleanupExpired(m_clock.instant());
    }
}
