package com.elverel.sitesaml.webutils;

import javax.servlet.http.HttpServletRequest;

/**
 * Common implementations of {@link RequestAttributeExtractor}.
 */
public class RequestAttributeExtractors {

    /**
     * {@link RequestAttributeExtractor} that returns the request URI.
     */
    public static final RequestAttributeExtractor URI = new RequestAttributeExtractor() {
        @Override
        public Object getAttribute(HttpServletRequest request) {
            // getRequestURI excludes the query string, so requests that differ only in parameters
            // share one identifier.
            return request.getRequestURI();
        }
    };

    /**
     * {@link RequestAttributeExtractor} that returns the remote IP address.
     */
    public static final RequestAttributeExtractor IP_ADDRESS = new RequestAttributeExtractor() {
        @Override
        public Object getAttribute(HttpServletRequest request) {
            // This is the immediate peer's address. Clients behind the same proxy share it.
            return request.getRemoteAddr();
        }
    };

    /**
     * @return {@link RequestAttributeExtractor} that returns a parameter named parameterName, if exists in the request.
     */
    public static RequestAttributeExtractor parameter(final String parameterName) {
        return new RequestAttributeExtractor() {
            @Override
            public Object getAttribute(HttpServletRequest request) {
                // Returns null when the parameter is absent. If the parameter is repeated, only
                // the first value is used.
                return request.getParameter(parameterName);
            }
        };
    }

}
