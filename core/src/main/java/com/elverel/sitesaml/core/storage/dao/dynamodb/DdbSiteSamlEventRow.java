/*
 * Maps one timestamped SAML event for a site onto a DynamoDB item in the sitesaml table, with a
 * time-to-live base class and Lombok accessors. The sort key is derived, not stored independently:
 * the constructor and the timestamp setter both rebuild it from the event hint and the timestamp.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@DynamoDBTable(tableName = DdbTableNames.SITESAML_PLACEHOLDER)
@EqualsAndHashCode(callSuper = true)
public class DdbSiteSamlEventRow extends AbstractTtlDynamoDbRow<DdbSiteSamlEventRow> {
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = "sitesaml-gsi-1")
    private String partitionKey;

    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey;

    private String creationTime;

    private long expirationTime;

    private long timestamp;

    private String eventData;

    /**
     * Builds the key before any setter runs, so a fresh row already has a key from timestamp 0,
     * which is the instant 1970-01-01T00:00:00Z.
     */
    public DdbSiteSamlEventRow() {
        updateSortKey();
    }

    @Override
    protected DdbSiteSamlEventRow builder() {
        return this;
    }

    /**
     * Replaces the Lombok setter so that the key follows the timestamp; for example, a value of
     * 1000 gives a key built from the instant one second after the epoch.
     */
    public void setTimestamp(long value) {
        timestamp = value;
        updateSortKey();
    }

    // The sort key embeds the event timestamp, so it is rebuilt whenever the timestamp changes.
    private void updateSortKey() {
        setSortKey(String.format("%s::%s", InfoHint.EVENT_INFO.toString(), formatInstantAsIsoDateTime(Instant.ofEpochMilli(timestamp))));
    }
}
