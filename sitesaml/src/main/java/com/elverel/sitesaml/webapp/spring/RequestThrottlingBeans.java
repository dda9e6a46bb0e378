package com.elverel.sitesaml.webapp.spring;

import com.google.common.base.Ticker;
import com.elverel.sitesaml.webapp.spring.config.ThrottleAllRequests;
import com.elverel.sitesaml.webapp.util.SpringBootUtils;
import com.elverel.sitesaml.webutils.CostEstimationStrategies;
import com.elverel.sitesaml.webutils.CostMeasurementStrategies;
import com.elverel.sitesaml.webutils.RequestAttributeExtractors;
import com.elverel.sitesaml.webutils.ResourceAllocationStrategies;
import com.elverel.sitesaml.webutils.filter.ErrorSendingFilter;
import com.elverel.sitesaml.webutils.filter.RequestCostEstimatingFilter;
import com.elverel.sitesaml.webutils.matcher.RequestRateMatcher;
import com.elverel.sitesaml.webutils.matcher.UriPatternMatcher;

import java.util.regex.Pattern;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Small bit of spring configuration for request throttling.  Only enabled if
 * throttleAllRequests.enable is true.
 */
@SuppressWarnings({"SameParameterValue"})
@Configuration
@ConditionalOnExpression("${throttleAllRequests.enable}")
public class RequestThrottlingBeans {

    // At most this many client IP addresses are tracked for rate limiting at once.
    private static final int NUM_IP_ADDRESSES = 1000;

    /**
     * Don't throttle requests for CSS, JS, etc.
     */
    private static final RequestMatcher DONT_THROTTLE_THESE_REQUESTS =
            new UriPatternMatcher(Pattern.compile("(/private|/public/(css|font|img|js|loc)|/webjars).*"));

    // The estimating filter is registered at FILTER_ORDER - 1, so it runs first and attaches the
    // cost this throttle reads.
    private static final int FILTER_ORDER = -2147483599;

    // Written by the estimating filter and read by the throttle. Both must use this name.
    private static final String ESTIMATE_ATTRIBUTE = "COST_ESTIMATE";

    /**
     * Estimate the cost of every request to each endpoint and attach to the request.
     */
    @Bean
    public FilterRegistrationBean<RequestCostEstimatingFilter<?>> latencyEstimatingFilter() {
        // 10 samples of 100 different request types
        int numSamplesPerRequestType = 10;
        // Latency is tracked for up to 100 distinct URIs, with 10 samples kept for each.
        long numRequestTypes = 100;

        return SpringBootUtils.filterRegistration(
                new RequestCostEstimatingFilter<>(
                        /*attributeKey=*/ ESTIMATE_ATTRIBUTE,
                        /*costStrategy=*/ CostMeasurementStrategies.LATENCY_EXCEPT_WHEN_THROTTLED,
                        /*requestAttributeExtractor=*/ RequestAttributeExtractors.URI,
                        /*numRequestSamplesPerKey=*/ numSamplesPerRequestType,
                        /*numKeys=*/ numRequestTypes),
                FILTER_ORDER - 1);
    }

    /**
     * Block requests to non-static endpoints from clients whose estimated request cost exceeds their
     * per-IP rate limit.
     */
    @Bean
    public FilterRegistrationBean<ErrorSendingFilter> throttlingFilter(ThrottleAllRequests config) {
        // Each IP gets its own budget of estimated request cost, set by threadsPerIP and
        // burstiness.
        RequestRateMatcher.ResourceAllocationStrategy allocation = ResourceAllocationStrategies.ClientAllocation.withRateLimit(
                /*keyExtractor*/ RequestAttributeExtractors.IP_ADDRESS,
                /*numClients*/ NUM_IP_ADDRESSES,
                /*rate*/ config.getThreadsPerIP(),
                /*burstiness*/ config.getBurstiness(),
                /*ticker*/ Ticker.systemTicker());

        RequestRateMatcher throttle = new RequestRateMatcher(
                CostEstimationStrategies.byRequestAttribute(ESTIMATE_ATTRIBUTE),
                allocation);

        // Match requests that aren't for static resources and that exceed the rate limit.
        RequestMatcher matcher = new AndRequestMatcher(new NegatedRequestMatcher(DONT_THROTTLE_THESE_REQUESTS), throttle);

        // Requests over the limit get 429. The latency measurement skips throttled requests.
        ErrorSendingFilter throttlingFilter = new ErrorSendingFilter(HttpStatus.TOO_MANY_REQUESTS.value(),
                HttpStatus.TOO_MANY_REQUESTS.getReasonPhrase());

        // The negated matcher comes first. AndRequestMatcher stops at the first non-match, so
        // static requests never reach the throttle or use up its budget.
        throttlingFilter.setMatcher(matcher);

        return SpringBootUtils.filterRegistration(throttlingFilter, FILTER_ORDER);
    }
}
