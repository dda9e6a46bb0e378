/*
 * loadContext and saveContext consult the same matcher, so a matched request is kept out of the
 * session both when its context is loaded and when it is saved.
 */
package com.elverel.sitesaml.webapp.spring;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Applies Spring Security's default session management to all requests except those matched by the given stateless request matcher,
 * for which the SecurityContext is neither loaded from nor saved to the session.
 */
public class StatelessSecurityContextRepository extends HttpSessionSecurityContextRepository {

    private final Logger m_log = LoggerFactory.getLogger(StatelessSecurityContextRepository.class);

    private final RequestMatcher m_statelessRequestMatcher;

    /**
     * A null matcher is rejected at construction, so both overrides can call matches without a
     * check.
     */
    public StatelessSecurityContextRepository(final RequestMatcher statelessRequestMatcher) {
        Objects.requireNonNull(statelessRequestMatcher);
        m_statelessRequestMatcher = statelessRequestMatcher;
    }

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
        // A matched request gets a fresh empty context from generateNewContext, so any
        // authentication must be set up within that same request.
        if (m_statelessRequestMatcher.matches(requestResponseHolder.getRequest())) {
            m_log.trace("Assuming request was made by a stateless client; bypassing Spring Security session management");
            return generateNewContext();
        }
        else {
            return super.loadContext(requestResponseHolder);
        }
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        // Skipping the save means any authentication this request set up is not written to the
        // session.
        if (m_statelessRequestMatcher.matches(request)) {
            m_log.trace("Assuming request was made by a stateless client; not saving the SecurityContext in the session");
        }
        else {
            super.saveContext(context, request, response);
        }
    }
}
