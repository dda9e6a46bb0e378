package com.elverel.sitesaml.webapp.spring;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.actuate.audit.AuditEvent;
import org.springframework.boot.actuate.audit.AuditEventRepository;
import org.springframework.stereotype.Component;

/**
 * Simple implementation that stubs out reading/writing the audit events.  Added events are discarded
 * and lookups always return an empty list.
 */
@Component
public class NoOpAuditEventRepository implements AuditEventRepository {
    /**
     * Shared immutable empty list. Every lookup returns the same instance.
     */
    private static final List<AuditEvent> EMPTY_LIST = Collections.emptyList();

    /**
     * Events are discarded.
     */
    @Override
    public void add(AuditEvent event) {}

    @Override
    public List<AuditEvent> find(String principal, Instant after, String type) {
        return EMPTY_LIST;
    }
}
