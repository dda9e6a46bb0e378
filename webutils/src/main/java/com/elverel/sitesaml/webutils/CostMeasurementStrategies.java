package com.elverel.sitesaml.webutils;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.elverel.sitesaml.webutils.filter.RequestCostEstimatingFilter;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Strategies used by {@link RequestCostEstimatingFilter} to estimate the actual
 * cost of servicing a request.
 */
public class CostMeasurementStrategies {

    /**
     * A {@link RequestCostEstimatingFilter.CostMeasurementStrategy} that
     * charges each request the time it took to run it in milliseconds, except for requests that were throttled.
     * The time is measured using Guava's system ticker.
     */
    public static final RequestCostEstimatingFilter.CostMeasurementStrategy<LatencyMeasurementContext> LATENCY_EXCEPT_WHEN_THROTTLED =
        ignoreStatusCode(429, latency(Ticker.systemTicker()));

    /**
     * @return a {@link RequestCostEstimatingFilter.CostMeasurementStrategy} that
     * charges each request the time it took to run it in milliseconds.
     * The time is measured using the given ticker.
     */
    public static RequestCostEstimatingFilter.CostMeasurementStrategy<LatencyMeasurementContext> latency(final Ticker stopwatch) {
        return new RequestCostEstimatingFilter.CostMeasurementStrategy<LatencyMeasurementContext>() {
            @Override
            public LatencyMeasurementContext startMeasuring(HttpServletRequest request, HttpServletResponse response) {
                // Each request gets its own context, so concurrent requests never share a start
                // time.
                return new LatencyMeasurementContext(stopwatch);
            }

            @Override
            public Long finishMeasuring(LatencyMeasurementContext latencyMeasurementInput, HttpServletRequest request, HttpServletResponse response) {
                return latencyMeasurementInput.measure();
            }
        };
    }

    /**
     * @return a {@link RequestCostEstimatingFilter.CostMeasurementStrategy} that
     * charges requests that returned the given HTTP status code 1 second.
     */
    public static RequestCostEstimatingFilter.CostMeasurementStrategy<Object> constantForStatusCode(final int code) {
        return new RequestCostEstimatingFilter.CostMeasurementStrategy<Object>() {
            @Override
            public Object startMeasuring(HttpServletRequest request, HttpServletResponse response) {
                // No per-request state is needed, because the cost depends only on the final
                // status.
                return null;
            }

            @Override
            public Long finishMeasuring(Object input, HttpServletRequest request, HttpServletResponse response) {
                // The status is read after the request has run. A matching code costs 1000, the
                // same one second that CONSTANT charges, and any other code costs 0.
                if (response.getStatus() == code) {
                    return 1000L;
                } else {
                    return 0L;
                }
            }
        };
    }

    /**
     *
     * @return a {@link RequestCostEstimatingFilter.CostMeasurementStrategy} that
     * ignores requests that returned the given HTTP status code.
     */
    public static <T> RequestCostEstimatingFilter.CostMeasurementStrategy<T> ignoreStatusCode(final int code, final RequestCostEstimatingFilter.CostMeasurementStrategy<T> wrapped) {
        return new RequestCostEstimatingFilter.CostMeasurementStrategy<T>() {
            @Override
            public T startMeasuring(HttpServletRequest request, HttpServletResponse response) {
                // Always delegates, because the status code is not known until finishMeasuring.
                return wrapped.startMeasuring(request, response);
            }

            @Override
            public Long finishMeasuring(T input, HttpServletRequest request, HttpServletResponse response) {
                // Returns null, not 0, for the ignored status. The wrapped finishMeasuring is
                // skipped, but its startMeasuring has already run.
                if (response.getStatus() == code) {
                    return null;
                } else {
                    return wrapped.finishMeasuring(input, request, response);
                }
            }
        };
    }

    /**
     *
     * @return a {@link RequestCostEstimatingFilter.CostMeasurementStrategy} that
     * ignores requests that don't match matcher.
     */
    public static <T> RequestCostEstimatingFilter.CostMeasurementStrategy<T> ignoreUnlessRequestMatches(final RequestMatcher matcher, final RequestCostEstimatingFilter.CostMeasurementStrategy<T> wrapped) {
        return new RequestCostEstimatingFilter.CostMeasurementStrategy<T>() {
            @Override
            public T startMeasuring(HttpServletRequest request, HttpServletResponse response) {
                return wrapped.startMeasuring(request, response);
            }

            @Override
            public Long finishMeasuring(T input, HttpServletRequest request, HttpServletResponse response) {
                // Matching is checked only at finish time. The wrapped startMeasuring runs for
                // every request, so a context exists either way.
                if (matcher.matches(request)) {
                    return wrapped.finishMeasuring(input, request, response);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Starts timing when it is constructed, so it must be created when the request begins and used
     * for that request only.
     */
    private static class LatencyMeasurementContext {
        private final Ticker m_stopwatch;
        private final long m_startNanos;

        public LatencyMeasurementContext(Ticker stopwatch) {
            Preconditions.checkNotNull(stopwatch);
            m_stopwatch = stopwatch;
            m_startNanos = m_stopwatch.read();
        }

        public Long measure() {
            // Ticker readings are in nanoseconds and the conversion truncates. For example,
            // 1,999,999 ns gives 1 ms, and a sub-millisecond request costs 0.
            return TimeUnit.MILLISECONDS.convert(m_stopwatch.read() - m_startNanos, TimeUnit.NANOSECONDS);
        }
    }
}
