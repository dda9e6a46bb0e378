/*
 * Maps each request to the token bucket that RequestRateMatcher draws its cost from, using either
 * one bucket per client kept in a size-bounded cache or a single bucket shared by all requests.
 * Both take rateLimit and burstiness in seconds of cost and turn them into millisecond tokens:
 * capacity is burstiness times 1000, and one token is added every 1/(rateLimit*1000) seconds.
 * reset() gives every caller a full budget again, either by dropping all cached client buckets or
 * by refilling the shared one.
 */
package com.elverel.sitesaml.webutils;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elverel.sitesaml.webutils.matcher.RequestRateMatcher;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.isomorphism.util.FixedIntervalRefillStrategy;
import org.isomorphism.util.TokenBucket;
import org.isomorphism.util.TokenBuckets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of traffic shaping strategies for use with {@link RequestRateMatcher}.
 */
public class ResourceAllocationStrategies {
    /**
     * Gives each client, as selected by a {@link RequestAttributeExtractor}, its own token bucket.
     */
    static public class ClientAllocation implements RequestRateMatcher.ResourceAllocationStrategy {
        private final static Logger LOG = LoggerFactory.getLogger(ClientAllocation.class);
        /**
         * Used as the key when the extractor returns null, because the cache accepts no null keys;
         * all such requests share one bucket.
         */
        private static final Object DEFAULT_CLIENT_ID = new Object();

        private final RequestAttributeExtractor m_clientSelection;
        private final LoadingCache<Object, TokenBucket> m_clientBuckets;

        public static ClientAllocation withRateLimit(
                RequestAttributeExtractor clientSelection,
                long numberOfClients,
                final double rateLimit,
                final double burstiness,
                final Ticker ticker) {
            // Example: rateLimit 2 and burstiness 5 give a capacity of 5000 tokens and a refill
            // period of 0.0005 s, which is 500000 ns, so 2000 tokens (two seconds of cost) come
            // back each second.
            final long multiplier = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
            final long clientBucketCapacity = (long)(burstiness*multiplier);
            final double refillPeriodInSeconds = (1.0/(rateLimit*multiplier));
            final long refillPeriodInNanoseconds = (long)(refillPeriodInSeconds*TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS));

            Function<Object, TokenBucket> clientBucketFactory =
                    new Function<Object, TokenBucket>() {
                        @Override
                        public TokenBucket apply(Object clientId) {
                            // Each client gets its own refill strategy and bucket, created full so
                            // that a new client can spend its whole burst at once.
                            TokenBucket.RefillStrategy refillStrategy = new FixedIntervalRefillStrategy(ticker, 1, refillPeriodInNanoseconds, TimeUnit.NANOSECONDS);
                            TokenBucket bucket = TokenBuckets.builder().withYieldingSleepStrategy().withCapacity(clientBucketCapacity).withInitialTokens(clientBucketCapacity).withRefillStrategy(refillStrategy).build();
                            LOG.debug("Created a new budget (id={}, capacity={}) for client {}", bucket.hashCode(), bucket.getCapacity(), clientId);
                            return bucket;
                        }
                    };
            return new ClientAllocation(clientSelection, numberOfClients, clientBucketFactory);
        }

        ClientAllocation(
            RequestAttributeExtractor clientSelection,
            long numberOfClients,
            Function<Object, TokenBucket> clientBucketFactory) {
            Objects.requireNonNull(clientSelection,"clientSelection can't be null");
            Objects.requireNonNull(clientBucketFactory, "clientBucketFactory can't be null");
            m_clientSelection = clientSelection;
            // At most numberOfClients buckets are kept; when the cache evicts a client, that
            // client's next request loads a new full bucket, so its spent budget is forgotten.
            m_clientBuckets = CacheBuilder.newBuilder().maximumSize(numberOfClients).build(CacheLoader.from(clientBucketFactory));
        }

        @Override
        public TokenBucket getTokenBucket(HttpServletRequest a_request) {
            Object clientId = MoreObjects.firstNonNull(m_clientSelection.getAttribute(a_request), DEFAULT_CLIENT_ID);
            // Loads the bucket through the factory the first time a client is seen; a failure
            // inside the factory surfaces as an unchecked exception.
            return m_clientBuckets.getUnchecked(clientId);
        }

        @Override
        public void reset() {
            m_clientBuckets.invalidateAll();
        }
    }

    public static class GlobalAllocation implements RequestRateMatcher.ResourceAllocationStrategy {
        private final TokenBucket m_bucket;

        public GlobalAllocation(final double rateLimit, final double burstiness, final Ticker ticker) {
            final long multiplier = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
            final long bucketCapacity = (long)(burstiness*multiplier);
            final double refillPeriodInSeconds = (1.0/(rateLimit*multiplier));
            final long refillPeriodInNanoseconds = (long)(refillPeriodInSeconds*TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS));

            TokenBucket.RefillStrategy refillStrategy = new FixedIntervalRefillStrategy(ticker, 1, refillPeriodInNanoseconds, TimeUnit.NANOSECONDS);
            // Built once and started full, so every request draws from this same budget.
            m_bucket = TokenBuckets.builder().withYieldingSleepStrategy().withCapacity(bucketCapacity).withInitialTokens(bucketCapacity).withRefillStrategy(refillStrategy).build();
        }

        @Override
        public TokenBucket getTokenBucket(HttpServletRequest a_request) {
            return m_bucket;
        }

        @Override
        public void reset() {
            // Refills by the whole capacity instead of replacing the bucket, so the instance
            // handed to callers stays the same.
            m_bucket.refill(m_bucket.getCapacity());
        }
    }
}
