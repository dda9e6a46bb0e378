package com.elverel.sitesaml.webapp.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;
import com.elverel.sitesaml.webapp.AdminLogger;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * Stores site specific log events from SiteSAML through an {@link ISiteSAMLEventDao}.
 */
public class SiteSAMLAppender extends AppenderBase<ILoggingEvent> {

  private ISiteSAMLEventDao m_siteSAMLEventDao;

  private Set<String> m_excludeEventsFromSites = new HashSet<>();

  @Override
  protected void append(final ILoggingEvent event) {
    // Events logged before a DAO is set through setSiteSAMLEventDaoForAllInstances are dropped
    // here, not queued.
    if (m_siteSAMLEventDao == null) {
      // Should never happen, log to STDERR
      System.err.println("ISiteSAMLEventDao not set, dropping event " + event);
      return;
    }

    // Only store site specific events
    final String siteIdString = event.getMDCPropertyMap().get(AdminLogger.MDC_KEY_SITE_ID);
    // Exclusion compares the raw MDC string, so entries must match its exact text and case.
    if (siteIdString == null || m_excludeEventsFromSites.contains(siteIdString)) {
      // No site id or excluded site, drop the event
      return;
    }

    // A SITE_ID that is not a valid UUID makes this throw IllegalArgumentException, and the event
    // is not stored.
    final UUID siteId = UUID.fromString(siteIdString);
    final SiteSAMLEvent siteSAMLEvent = new SiteSAMLEvent(Instant.ofEpochMilli(event.getTimeStamp()),
        event.getLevel().toString(), event.getFormattedMessage(), siteId);

    m_siteSAMLEventDao.create(siteSAMLEvent);
  }

  public ISiteSAMLEventDao getSiteSAMLEventDao() {
    return m_siteSAMLEventDao;
  }

  public void setSiteSAMLEventDao(final ISiteSAMLEventDao siteSAMLEventDao) {
    m_siteSAMLEventDao = siteSAMLEventDao;
  }

  public Set<String> getExcludeEventsFromSites() {
    return Collections.unmodifiableSet(m_excludeEventsFromSites);
  }

  public void setExcludeEventsFromSites(final Set<String> excludeEventsFromSites) {
    // This takes a defensive copy, so later changes to the caller's set have no effect. A null set
    // throws NullPointerException.
    m_excludeEventsFromSites = new HashSet<>(excludeEventsFromSites);
  }

  /**
   * Sets the the data access object for all configured {@link SiteSAMLAppender} instances in the current configuration
   * context.
   *
   * @param siteSAMLEventDao data access object
   */
  public static void setSiteSAMLEventDaoForAllInstances(final ISiteSAMLEventDao siteSAMLEventDao) {
    // Only appenders attached to loggers at the time of the call are updated. An appender attached
    // later keeps a null DAO.
    for (final SiteSAMLAppender appender : getConfiguredSiteSAMLAppenders()) {
      appender.setSiteSAMLEventDao(siteSAMLEventDao);
    }
  }

  /**
   * Sets the the set of sites for all configured {@link SiteSAMLAppender} instances in the current configuration
   * context.
   *
   * @param excludeEventsFromSites set of sites
   */
  public static void setExcludeEventsFromSitesForAllInstances(final Set<String> excludeEventsFromSites) {
    for (final SiteSAMLAppender appender : getConfiguredSiteSAMLAppenders()) {
      appender.setExcludeEventsFromSites(excludeEventsFromSites);
    }
  }

  /**
   * Gets all of the {@link SiteSAMLAppender} instances configured in the current configuration context.
   */
  @SuppressWarnings("unchecked")
  private static Collection<SiteSAMLAppender> getConfiguredSiteSAMLAppenders() {
    // A set, so an appender attached to several loggers is updated only once.
    final Set<SiteSAMLAppender> appenders = new HashSet<>();
    // This cast requires Logback to be the SLF4J binding. With any other binding it throws
    // ClassCastException.
    final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    for (final Logger logger : lc.getLoggerList()) {
      final Iterator<Appender<ILoggingEvent>> iterator = logger.iteratorForAppenders();
      while (iterator.hasNext()) {
        final Appender<ILoggingEvent> appender = iterator.next();
        if (appender instanceof SiteSAMLAppender) {
          appenders.add((SiteSAMLAppender) appender);
        }
      }
    }

    return appenders;
  }
}
