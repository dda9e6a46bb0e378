/*
 * Deletes stored SiteSAML events older than a configured number of hours, on the
 * sitesaml.purgeAdminLogsCron schedule. The bean is created only when the sitesaml.purgeAdminLogs
 * expression evaluates to true.
 */
package com.elverel.sitesaml.webapp.tasks;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${sitesaml.purgeAdminLogs}")
public class PurgeAdminLogs {

	private static final Logger LOG = LoggerFactory.getLogger(PurgeAdminLogs.class);

	@Autowired SiteSAMLConfig m_siteSAMLConfig;

	@Autowired ISiteSAMLEventDao m_siteSAMLEventDao;

	@Autowired
	Clock m_clock;

	@Scheduled(cron = "${sitesaml.purgeAdminLogsCron}")
	public void run() {
		// The cutoff is the clock's now minus the configured hours. For example, 720 hours with a
		// clock reading T gives T minus 30 days, and only events before that instant are purged.
		Instant cutoff = m_clock.instant().minus(Duration.ofHours(m_siteSAMLConfig.getPurgeAdminLogsOlderThanHours()));
		LOG.info("Purging logs older than " + cutoff);
		m_siteSAMLEventDao.purgeAllEventsPriorTo(cutoff);
	}

}
