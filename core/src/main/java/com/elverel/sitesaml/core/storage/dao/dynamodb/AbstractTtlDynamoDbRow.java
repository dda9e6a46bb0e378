/*
 * Adds fluent setters for the two timestamps on top of the partition-key setter. Creation time is
 * kept as an ISO string. Expiration is kept as epoch seconds, the unit a DynamoDB time-to-live
 * attribute is read in.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

/**
 * Base of the rows that carry a creation time and an expiration time in epoch seconds.
 */
public abstract class AbstractTtlDynamoDbRow<T extends AbstractTtlDynamoDbRow<T>> extends AbstractDynamoDbRow<T> {

    public abstract String getCreationTime();

    public abstract void setCreationTime(String creationTime);

    public abstract long getExpirationTime();

    public abstract void setExpirationTime(long expirationTime);

    public T withCreationTime(String isoDateTime) {
        setCreationTime(isoDateTime);
        return builder();
    }

    /**
     * Expects seconds: Instant.getEpochSecond fits, while toEpochMilli would put the expiry about
     * a thousand times further out.
     */
    public T withExpirationTime(long epochSeconds) {
        setExpirationTime(epochSeconds);
        return builder();
    }
}
