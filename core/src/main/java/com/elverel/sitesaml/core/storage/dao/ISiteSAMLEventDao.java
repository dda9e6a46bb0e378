/*
 * Appends and lists each site's admin log events. create and purgeAllEventsPriorTo match the
 * read-only aspect's patterns, so both are refused in that mode.
 */
package com.elverel.sitesaml.core.storage.dao;

import com.elverel.sitesaml.core.storage.model.SiteSAMLEvent;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Stores the admin log events of each site.
 */
public interface ISiteSAMLEventDao
{
   /**
    * Events are only appended; there is no update and no delete by id.
    */
   void create(SiteSAMLEvent siteSAMLEvent);

   /**
    * Returns the newest events of the site first, at most limit of them.
    */
   List<SiteSAMLEvent> getAllEventsForSite(UUID siteId, int limit);

   /**
    * Removes the events older than cutoff.
    */
   void purgeAllEventsPriorTo(Instant cutoff);
}
