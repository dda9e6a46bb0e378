package com.elverel.sitesaml.webutils.filter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elverel.sitesaml.webutils.RequestAttributeExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter estimates the cost of requests
 * and keeps historical data for future reference.
 * The cost estimate (as a long) is made available
 * via an attribute on the request.
 *
 * @param <T> The context needed to measure the request's cost
 */
public class RequestCostEstimatingFilter<T> implements Filter {

  private static final Logger LOG =
      LoggerFactory.getLogger(RequestCostEstimatingFilter.class);

  /**
   * Key shared by every request whose type is null or can't be extracted, so they all pool into
   * one statistics entry. toString gives it a readable name in the trace logs.
   */
  private static final Object DEFAULT_REQUEST_TYPE = new Object() {
    @Override
    public String toString() {
      return "<default>";
    }
  };

  private final String m_costEstimateAttributeName;

  private final CostMeasurementStrategy<T> m_costMeasuringStrategy;

  private final Cache<Object, Statistics> m_statsForRequestType;

  private final RequestAttributeExtractor m_requestTypeExtractor;

  private final int m_numSamplesPerRequestType;

  /**
   * Ring buffer holding the last `size` costs of one request type. Once full, each new sample
   * overwrites the oldest. m_count keeps growing past the buffer length.
   */
  private static class Statistics {

    private final long[] m_buffer;

    private long m_count;

    public Statistics(int size) {
      m_buffer = new long[size];
    }

    public synchronized void add(long val) {
      // The modulo runs on the long count, so the int cast is always smaller than the length. For
      // example, with size 4 the sixth add (count 5) writes slot 1.
      m_buffer[(int) (m_count++ % m_buffer.length)] = val;
    }

    /**
     * Sorts a copy of the recorded samples to get the value at a particular quantile.
     *
     * @return the value at the specified quantile, or null while no sample is recorded
     */
    public Long getQuantile(double quantile) {
      // sort a copy so the shared buffer is left untouched for add()
      final long[] values;
      synchronized (this) {
        // Only the first min(count, length) slots hold samples until the buffer has wrapped once.
        values = Arrays.copyOfRange(
            m_buffer,
            0,
            (int) Math.min(m_count, m_buffer.length)
        );
      }
      // A new type's statistics are published before their first sample is added.
      if (values.length == 0) {
        return null;
      }
      Arrays.sort(values);
      // Index is floor((n-1) * quantile). With n=5 and 0.5 it is 2, the middle value. With n=4 it
      // is (int) 1.5 = 1, the lower of the two middle values.
      return values[(int) ((values.length - 1) * quantile)];
    }
  }

  /**
   * Strategy for deciding the cost of a particular request measuring it.
   */
  public interface CostMeasurementStrategy<T> {

    /**
     * Step 1: Starts measuring the cost of a request.
     *
     * @param request The request that is subject to measuring
     * @param response The response that is being created
     * @return a context for future requests to finish measuring the request's cost.
     *         The context may be null
     */
    T startMeasuring(HttpServletRequest request, HttpServletResponse response);

    /**
     * Step 2: Finishes measuring the cost of a request.
     * This is guaranteed to be called after {@link #startMeasuring(HttpServletRequest, HttpServletResponse)}
     *
     * @param measurementContext The context returned from {@link #startMeasuring(HttpServletRequest, HttpServletResponse)}
     * @param request The request that measuring started for
     * @param response The response that is being created
     * @return the measured cost or null, if there the cost of the request could not be measured
     */
    Long finishMeasuring(T measurementContext, HttpServletRequest request,
        HttpServletResponse response);

  }

  /**
   * @param costEstimateAttributeName The name of the attribute to store the
   *        estimated cost in
   * @param costMeasuringStrategy The strategy to use for determining the cost
   *        of the request
   * @param requestTypeExtractor An extractor that determines the type a
   *        particular request belongs to
   * @param numSamplesPerRequestType The number of samples to maintain for each
   *        request type
   * @param numRequestTypes The total number of distinct request types to
   *        maintain
   */
  public RequestCostEstimatingFilter(
      String costEstimateAttributeName,
      CostMeasurementStrategy<T> costMeasuringStrategy,
      RequestAttributeExtractor requestTypeExtractor,
      int numSamplesPerRequestType,
      long numRequestTypes) {
    Objects.requireNonNull(costEstimateAttributeName);
    Objects.requireNonNull(costMeasuringStrategy);
    Objects.requireNonNull(requestTypeExtractor);
    if (numSamplesPerRequestType <= 0) {
      throw new IllegalArgumentException();
    }
    if (numRequestTypes <= 0) {
      throw new IllegalArgumentException();
    }
    m_costEstimateAttributeName = costEstimateAttributeName;
    m_costMeasuringStrategy = costMeasuringStrategy;
    m_requestTypeExtractor = requestTypeExtractor;
    m_numSamplesPerRequestType = numSamplesPerRequestType;
    // Caps how many request types keep samples. When a new type goes over the cap, the cache
    // evicts an entry and that type starts again with no estimate.
    m_statsForRequestType = CacheBuilder.newBuilder()
        .maximumSize(numRequestTypes)
        .build();
  }

  /**
   * Resets all learned costs and starts over. Use with caution.
   */
  public void reset() {
    // Afterwards every request type gets a null estimate until its next measured request.
    m_statsForRequestType.invalidateAll();
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    final HttpServletRequest httpRequest = (HttpServletRequest) request;
    final HttpServletResponse httpResponse = (HttpServletResponse) response;

    // Find the request's type
    Object requestType = DEFAULT_REQUEST_TYPE;
    try {
      // A failing extractor never fails the request; it falls back to the default type.
      requestType = firstNonNull(m_requestTypeExtractor.getAttribute(httpRequest), DEFAULT_REQUEST_TYPE);
    } catch (RuntimeException e) {
      LOG.error("Unable to determine request type", e);
    }

    // Compute the predicted cost
    Statistics recordedCosts = m_statsForRequestType.getIfPresent(requestType);
    final Long costEstimate;
    if (recordedCosts == null) {
      costEstimate = null;
      LOG.trace("Predicted cost of this request of type '{}' is not available (no data)", requestType);
    } else {
      // Use the median of the recorded costs.
      costEstimate = recordedCosts.getQuantile(0.5);
      LOG.trace("Predicted cost of this request of type '{}' is {}", requestType, costEstimate);
    }
    // Set before the chain runs so that later filters and the servlet can read it. It is null
    // while the type has no samples.
    request.setAttribute(m_costEstimateAttributeName, costEstimate);

    // Start measuring the cost
    T measurementContext = null;
    // If startMeasuring throws, finishMeasuring still runs, with a null context.
    try {
      measurementContext = m_costMeasuringStrategy.startMeasuring(httpRequest, httpResponse);
    } catch (RuntimeException e) {
      LOG.error("Unable to start measuring request cost", e);
    }

    // Actually execute the request
    chain.doFilter(httpRequest, httpResponse);

    // Stop measuring the cost
    Long cost = null;
    // Only reached when chain.doFilter returns normally; a request that throws records no cost.
    try {
      cost = m_costMeasuringStrategy.finishMeasuring(measurementContext, httpRequest, httpResponse);
    } catch (RuntimeException e) {
      LOG.error("Unable to finish measuring request cost", e);
    }

    // Enter the measured cost into our records
    if (cost == null) {
      // unable to measure :(
      return;
    }

    // Checks again under the cache lock, so two concurrent first requests of a type don't each put
    // their own Statistics and lose the other's sample.
    if (recordedCosts == null) {
      // no statistics yet for this request type - create a new one
      synchronized (m_statsForRequestType) {
        recordedCosts = m_statsForRequestType.getIfPresent(requestType);
        if (recordedCosts == null) {
          recordedCosts = new Statistics(m_numSamplesPerRequestType);
          m_statsForRequestType.put(requestType, recordedCosts);
        }
      }
    }

    LOG.trace("This request of type '{}' ended up costing {}", requestType, cost);
    // Runs outside the cache lock; Statistics.add synchronizes on itself.
    recordedCosts.add(cost);
  }

  /**
   * Returns the first value if it is non-null, otherwise the second.
   *
   * @param first the preferred value to be used; checked first
   * @param second the preferred value to be used *if* the <code>first</code> is null - checked second
   * @param <V> the value type, such a <code>String</code> or <code>Long</code>
   * @return either <code>first</code>, if non-null, or <code>second</code>
   */
  private static <V> V firstNonNull(V first, V second) {
    return first != null ? first : second;
  }

}
