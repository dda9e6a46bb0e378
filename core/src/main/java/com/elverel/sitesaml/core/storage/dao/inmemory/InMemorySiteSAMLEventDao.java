/*
 * Keeps SAML events in a concurrent sorted set ordered by SiteSAMLEvent's natural ordering, and
 * serves per-site reads and time-based purges from it. Events that compare equal under that
 * ordering collapse into one, because adding an element already present does nothing. The set
 * allows reads, inserts and purges from several threads without extra locking.
 */
package com.elverel.sitesaml.core.storage.dao.inmemory;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemorySiteSAMLEventDao implements ISiteSAMLEventDao {
    private static final Logger LOG = LoggerFactory.getLogger(InMemorySiteSAMLEventDao.class);

    private final ConcurrentSkipListSet<SiteSAMLEvent> m_storage;

    public InMemorySiteSAMLEventDao() {
        m_storage = new ConcurrentSkipListSet<>();
    }

    @Override
    public List<SiteSAMLEvent> getAllEventsForSite(UUID siteId, int limit) {
        // Walks the set in reverse natural order and filters by site, so the limit keeps the first
        // matches in that reverse order.
        Stream<SiteSAMLEvent> events = m_storage.descendingSet().stream().filter(withSiteId(siteId));
        // A limit of zero or below means no limit: limit 0 returns every matching event, while
        // limit 5 returns at most five.
        if (limit > 0) {
            events = events.limit(limit);
        }
        List<SiteSAMLEvent> result = events.collect(Collectors.toList());
        LOG.debug("Found {} events for site {}", result.size(), siteId);
        return result;
    }

    @Override
    public void create(SiteSAMLEvent siteSAMLEvent) {
        // Returns without error if an equal event is already stored; that event is kept and this
        // one is dropped.
        m_storage.add(siteSAMLEvent);
        LOG.debug("Created {}", siteSAMLEvent);
    }

    @Override
    public void purgeAllEventsPriorTo(Instant cutoff) {
        // The whole set is scanned. The concurrent set's iterator tolerates inserts made during the
        // loop.
        for (Iterator<SiteSAMLEvent> iter = m_storage.iterator(); iter.hasNext(); ) {
            SiteSAMLEvent event = iter.next();
            // Strictly before the cutoff, so an event stamped exactly at the cutoff stays.
            if (event.getTimestamp().isBefore(cutoff)) {
                iter.remove();
            }
        }
        LOG.debug("Purged all events with timestamp < {}", cutoff);
    }

    private Predicate<SiteSAMLEvent> withSiteId(UUID siteId) {
        // Objects.equals lets a null siteId match events whose site id is also null instead of
        // throwing.
        return (event) -> Objects.equals(siteId, event.getSiteId());
    }
}
