/*
 * Maps one login token onto the shared table with the same key layout as the other rows. The token
 * id goes in the partition key, a fixed sort key marks the kind, and the row adds timestamps and
 * the token as bytes. Lombok's @Data provides the accessors that the abstract key and time methods
 * need.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import java.nio.ByteBuffer;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A login token row, keyed by token id and the TOKEN_INFO sort key.
 */
@Data
@DynamoDBTable(tableName = DdbTableNames.SITESAML_PLACEHOLDER)
@EqualsAndHashCode(callSuper = true)
public class DdbLoginTokenRow extends AbstractTtlDynamoDbRow<DdbLoginTokenRow> {
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = "sitesaml-gsi-1")
    private String partitionKey;

    /**
     * Listing all tokens queries sitesaml-gsi-1 with this default as the hash key, so every token
     * row must keep it.
     */
    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey = InfoHint.TOKEN_INFO.toString();

    /**
     * Text written through formatInstantAsIsoDateTime.
     */
    private String creationTime;

    /**
     * A primitive, so a row whose expiration was never set reads as 0, the epoch.
     */
    private long expirationTime;

    /**
     * The Java-serialized LoginToken.
     */
    private ByteBuffer tokenData;

    @Override
    protected DdbLoginTokenRow builder() {
        return this;
    }
}
