package com.elverel.sitesaml.webutils.matcher;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.isomorphism.util.TokenBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * This matcher ensures that the rate of matching requests does not exceed a particular budget.
 * The budget is made up of a certain number of tokens (which refills over time) and
 * the cost in tokens of each request is determined by a cost estimation strategy.  
 */
public class RequestRateMatcher implements RequestMatcher {
  
  private static final Logger LOG =
      LoggerFactory.getLogger(RequestRateMatcher.class);
  
  /**
   * Determines the current budget (in tokens) an incoming request's budget should be debited against.
   */
  public interface ResourceAllocationStrategy {
    
    /**
     * For a request, lookup the appropriate budget.
     * 
     * @param request the request that is to be matched or not
     * @return The token bucket to use, including the number of tokens it can currently spend
     */
    TokenBucket getTokenBucket(HttpServletRequest request);
    
    /**
     * Resets the entire budget, setting it back to its original value
     */
    void reset();
    
  }
  
  /**
   * Estimates the cost of the request in tokens.
   */
  public interface CostEstimationStrategy {
    
    /**
     * Returns a non-zero, positive value for expensive requests and a negative value for cheap ones.
     * Positive values will be applied to the budget; negative values will credit the budget.
     * 
     * @return the cost (in tokens) of the given request; if null, the request will not match
     */
    Long getEstimatedCost(HttpServletRequest request);
    
  }
  
  private final CostEstimationStrategy m_costStrategy;
  
  private final ResourceAllocationStrategy m_allocationStrategy;
  
  /**
   * Instantiates the matcher with the strategies to use.
   * Neither strategy may be null.
   * @param costStrategy determines how much the request will cost
   * @param allocationStrategy determines which token bucket to debit on behalf of a request
   */
  public RequestRateMatcher(CostEstimationStrategy costStrategy, ResourceAllocationStrategy allocationStrategy) {
    Objects.requireNonNull(costStrategy);
    Objects.requireNonNull(allocationStrategy);
    m_costStrategy = costStrategy;
    m_allocationStrategy = allocationStrategy;
  }
  
  @Override
  public boolean matches(HttpServletRequest request) {
    // Determine the request's cost
    Long tokens = m_costStrategy.getEstimatedCost(request);
    // A request with no estimate never matches, so it is never limited and never touches a bucket.
    if (tokens == null) {
      LOG.trace("Estimated cost ({}) is not available", tokens);
      return false;
    } else if (tokens == 0) {
      LOG.trace("Estimated cost ({}) is FREE", tokens);
      return false;
    }
    
    // Start consuming tokens worth of the request
    final TokenBucket bucket = m_allocationStrategy.getTokenBucket(request);
    
    // A negative cost adds tokens back. For example, -5 refills 5 tokens.
    if (tokens < 0) {
      // Top up the budget by the negative of this value (i.e. credit this budget)
      bucket.refill(-tokens);
      LOG.trace("Estimated cost ({}) was negative and was credited to the budget; current budget (id={}) is {} out of {}",
          tokens, bucket.hashCode(), bucket.getNumTokens(), bucket.getCapacity());
      // A credited request consumes nothing and is never blocked.
      return false;
    }
    
    // Never try to consume more tokens than the budget can hold
    final long capacity = bucket.getCapacity();
    // A cost above capacity could never be consumed, so it would match on every request. Clamping
    // lets it through when the bucket is full. For example, capacity 100 and cost 250 tries to
    // consume 100.
    if (tokens > capacity) {
      LOG.trace("Estimated cost ({}) was over budget capacity ({}) and was reduced to its value", tokens, capacity);
      tokens = capacity;
    }
    
    LOG.trace("Trying to consume {}; current budget (id={}) is {} out of {}",
        tokens, bucket.hashCode(), bucket.getNumTokens(), bucket.getCapacity());
    final boolean tooHigh = !bucket.tryConsume(tokens);
    // Matching means blocking, so the result is true exactly when the bucket lacked the tokens.
    if (tooHigh) {
      LOG.debug("Estimated cost ({}) was too high; current budget (id={}) is {} out of {}",
          tokens, bucket.hashCode(), bucket.getNumTokens(), bucket.getCapacity());
    } else {
      LOG.trace("Estimated cost ({}) was debited to the budget; current budget (id={}) is {} out of {}",
          tokens, bucket.hashCode(), bucket.getNumTokens(), bucket.getCapacity());
    }
    
    // If it's too high, then match the request.
    // (When the matching succeeds, the request can be blocked.)
    return tooHigh;
  }

}
