/*
 * Serves one site's event log over HTTP. It reads at most `limit` stored events for the site from
 * the event DAO and turns each into a LogEntry holding the timestamp as epoch milliseconds, the
 * level, the message and the site id.
 */
package com.elverel.sitesaml.webservice.controller;

import com.elverel.sitesaml.core.storage.dao.ISiteSAMLEventDao;
import com.elverel.sitesaml.shared.model.LogEntry;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AdminLogController
{
    /**
     * This is a String because an annotation's defaultValue must be a string constant. Spring
     * converts it to the int `limit` when the request leaves that parameter out.
     */
    private static final String MAX_ADMIN_LOGS_COUNT = "1000";

    @RequestMapping("/private/api/adminLog")
    public List<LogEntry> getAdminLog(@RequestParam UUID siteId,
            @RequestParam(defaultValue = MAX_ADMIN_LOGS_COUNT) int limit)
    {
        // Entries keep the order the DAO returns them in. The Instant becomes milliseconds since
        // the epoch, so an event 1.5 seconds after the epoch gives 1500.
        return m_eventStorage.getAllEventsForSite(siteId, limit).stream()
                .map(
                        input -> new LogEntry(
                                input.getTimestamp().toEpochMilli(),
                                input.getLogLevel(),
                                input.getMessage(),
                                input.getSiteId()))
                .collect(Collectors.toList());
    }

    @Autowired
    private ISiteSAMLEventDao m_eventStorage;
}
