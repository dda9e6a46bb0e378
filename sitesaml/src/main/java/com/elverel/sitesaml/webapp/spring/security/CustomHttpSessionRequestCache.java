package com.elverel.sitesaml.webapp.spring.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * Used by Spring Security to cache the request
 */
public class CustomHttpSessionRequestCache extends HttpSessionRequestCache implements RequestCache
{

    private final Logger m_log = LoggerFactory.getLogger(getClass());

    /**
     * Extends HttpSessionRequestCache's behavior of getting the request associated with the specified response
     * and re-playing it on the current request, but restricts that behavior to GET requests
     */
    @Override
    public HttpServletRequest getMatchingRequest(HttpServletRequest currentRequest, HttpServletResponse response)
    {
        // The parent class removes a matching request from the session, so every non-GET branch
        // below must save it again or it is lost.
        HttpServletRequest originalRequest = super.getMatchingRequest(currentRequest, response);
        if (originalRequest == null)
        {
            // No matching request found in the session
            return originalRequest;
        }
        else if ("GET".equals(currentRequest.getMethod()))
        {
            m_log.debug("Replaying matching saved request {}", originalRequest.getRequestURL());
            return originalRequest;
        }
        else
        {

            m_log.debug("Not replaying matching saved request because the received request was a {}",
                    currentRequest.getMethod());

            // Put the saved request back in the cache so that it is not lost for a later request
            super.saveRequest(originalRequest, response);

            // Returning null makes the caller continue with the current request instead of the
            // saved one.
            return null;
        }
    }
}
