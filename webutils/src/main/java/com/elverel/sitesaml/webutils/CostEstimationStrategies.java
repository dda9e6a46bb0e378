/*
 * Supplies cost estimation strategies for RequestRateMatcher that price a request in milliseconds,
 * either as a fixed one second or by reading a Long that the caller stored as a request attribute.
 */
package com.elverel.sitesaml.webutils;

import com.elverel.sitesaml.webutils.matcher.RequestRateMatcher;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * Common {@link RequestRateMatcher.CostEstimationStrategy}s.
 */
public class CostEstimationStrategies {

    /**
     * Default estimation strategy; each request costs 1 second.
     */
    public static final RequestRateMatcher.CostEstimationStrategy CONSTANT = new RequestRateMatcher.CostEstimationStrategy() {
        @Override
        public Long getEstimatedCost(HttpServletRequest a_request) {
            return TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
        }
    };

    /**
     * @return an estimation strategy based on a request attribute named a_estimatedCostAttribute
     */
    public static RequestRateMatcher.CostEstimationStrategy byRequestAttribute(final String a_estimatedCostAttribute) {
        return new RequestRateMatcher.CostEstimationStrategy() {
            @Override
            public Long getEstimatedCost(HttpServletRequest a_request) {
                // Returns null when the attribute is unset, and throws ClassCastException when the
                // attribute holds anything but a Long.
                return (Long)a_request.getAttribute(a_estimatedCostAttribute);
            }
        };
    }
}
