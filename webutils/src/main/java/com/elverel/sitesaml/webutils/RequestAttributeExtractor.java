package com.elverel.sitesaml.webutils;

import javax.servlet.http.HttpServletRequest;

/**
 * Used by {@link com.elverel.sitesaml.webutils.matcher.RequestRateMatcher} to transform HTTP request attributes
 * such as URI or remote address into a resource identifier suitable for throttling purposes.
 */
public interface RequestAttributeExtractor {

    /**
     * @return A resource identifier that can be used as basis for throttling, such as remote IP address,
     * URI, or a request parameter.
     */
    Object getAttribute(HttpServletRequest request);
}
