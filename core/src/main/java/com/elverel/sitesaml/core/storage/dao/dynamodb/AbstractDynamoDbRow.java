/*
 * Gives the row classes fluent key setters through a self-referencing generic type. Each
 * subclass's builder returns this, typed as the concrete row, so calls such as new
 * DdbLoginTokenRow().withPartitionKey(id).withCreationTime(t) chain without casts. The mapper
 * annotations on the subclass fields decide which attributes are the keys.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Base of the DynamoDB rows. Subclasses declare the key attributes with their mapper annotations
 * and return themselves from builder, so the with-methods chain on the concrete row type.
 */
public abstract class AbstractDynamoDbRow<T extends AbstractDynamoDbRow<T>> {

    /**
     * Formats the instant as an ISO-8601 UTC instant string.
     */
    public static String formatInstantAsIsoDateTime(Instant instant) {
        // A null instant throws, since the formatter needs a value to format.
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    protected abstract T builder();

    public abstract String getPartitionKey();

    public abstract void setPartitionKey(String partitionKey);

    public abstract String getSortKey();

    public abstract void setSortKey(String sortKey);

    public T withPartitionKey(String partitionKey) {
        setPartitionKey(partitionKey);
        // Returns the concrete row rather than AbstractDynamoDbRow, so subclass with-methods can
        // follow in the chain.
        return builder();
    }
}
