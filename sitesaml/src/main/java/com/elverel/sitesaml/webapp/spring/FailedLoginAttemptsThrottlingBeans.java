package com.elverel.sitesaml.webapp.spring;

import com.google.common.base.Ticker;
import com.elverel.sitesaml.webapp.spring.config.ThrottleLoginAttempts;
import com.elverel.sitesaml.webapp.util.SpringBootUtils;
import com.elverel.sitesaml.webutils.CostEstimationStrategies;
import com.elverel.sitesaml.webutils.CostMeasurementStrategies;
import com.elverel.sitesaml.webutils.RequestAttributeExtractor;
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
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Small bit of spring configuration for throttling login attempts.  Only enabled if
 * throttleLoginAttempts.enable is true.
 */
@SuppressWarnings({"SameParameterValue"})
@Configuration
@ConditionalOnExpression("${throttleLoginAttempts.enable}")
public class FailedLoginAttemptsThrottlingBeans {

    /** Number of email addresses tracked simultaneously. */
    private static final long NUM_EMAILS = 1000;

    // The estimating filter is registered at FILTER_ORDER - 1, so it runs before the throttling
    // filter. The estimate attribute must exist before the throttle reads it.
    private static final int FILTER_ORDER = -2147483599;

    // The estimating filter writes this attribute and the throttle reads it, so both must use this
    // exact name.
    private static final String ESTIMATE_ATTRIBUTE = "FAILED_LOGIN_ATTEMPT_ESTIMATE";
    // "/+" accepts repeated slashes, so "//public//prelogin/sendPassword" is still protected.
    private static final RequestMatcher PROTECTED_REQUESTS =
            new UriPatternMatcher(Pattern.compile("/+public/+prelogin/+sendPassword"));
    // Failed attempts are counted per value of the "email" request parameter. The same extractor
    // keys both the count and the rate limit.
    private static final RequestAttributeExtractor EMAIL_EXTRACTOR =
            RequestAttributeExtractors.parameter("email");

    /**
     * Attach an attribute to requests to the sendPassword endpoint estimating how many recent
     * failed login attempts there have been for the same email.
     */
    @Bean
    public FilterRegistrationBean<RequestCostEstimatingFilter<Object>> failedLoginAttemptEstimatingFilter() {

        // Count unauthorized responses to protected requests; throttled responses don't count.
        RequestCostEstimatingFilter.CostMeasurementStrategy<Object> measurementStrategy =
                CostMeasurementStrategies.ignoreUnlessRequestMatches(PROTECTED_REQUESTS,
                        CostMeasurementStrategies.ignoreStatusCode(HttpStatus.TOO_MANY_REQUESTS.value(),
                                CostMeasurementStrategies.constantForStatusCode(HttpStatus.UNAUTHORIZED.value())));

        // Registered one order below the throttling filter so it runs first.
        return SpringBootUtils.filterRegistration(
                new RequestCostEstimatingFilter<>(
                        ESTIMATE_ATTRIBUTE,
                        measurementStrategy,
                        EMAIL_EXTRACTOR,
                        /*numRequestSamplesPerKey=*/ 1,
                        NUM_EMAILS),
                FILTER_ORDER - 1);
    }

    /**
     * Block login attempts for emails that have had too many failed login attempts recently.
     */
    @Bean
    public FilterRegistrationBean<ErrorSendingFilter> passwordSubmissionThrottlingFilter(
            ThrottleLoginAttempts config) {
        // The rate limit applies per email address, across up to NUM_EMAILS tracked addresses.
        RequestRateMatcher.ResourceAllocationStrategy allocation =
                ResourceAllocationStrategies.ClientAllocation.withRateLimit(EMAIL_EXTRACTOR,
                        NUM_EMAILS,
                        config.getRatePerEmail(),
                        config.getBurstiness(),
                        Ticker.systemTicker());

        // The cost of a request is the failed-attempt estimate that the estimating filter attached
        // to it.
        RequestRateMatcher throttle = new RequestRateMatcher(
                CostEstimationStrategies.byRequestAttribute(ESTIMATE_ATTRIBUTE),
                allocation);

        // Matched requests get 429. The measurement strategy skips 429 responses, so a blocked
        // attempt does not raise the count.
        ErrorSendingFilter throttlingFilter = new ErrorSendingFilter(HttpStatus.TOO_MANY_REQUESTS.value(),
                HttpStatus.TOO_MANY_REQUESTS.getReasonPhrase());

        throttlingFilter.setMatcher(throttle);
        return SpringBootUtils.filterRegistration(throttlingFilter,
                FILTER_ORDER);
    }

}
