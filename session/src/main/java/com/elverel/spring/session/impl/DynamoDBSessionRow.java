/*
 * Maps one session to a DynamoDB item through DynamoDBMapper annotations, with Lombok generating
 * accessors and equality that include the base class fields. The sort key declared by the base
 * class is switched off.
 */
package com.elverel.spring.session.impl;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.elverel.sitesaml.core.storage.dao.dynamodb.AbstractTtlDynamoDbRow;
import com.elverel.sitesaml.core.storage.dao.dynamodb.DdbTableNames;

import java.nio.ByteBuffer;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A session row of the sessions table, keyed by session id alone. The sparse index
 * "sitesaml-session-gsi-1" finds the sessions of a site.
 */
@Data
@DynamoDBTable(tableName = DdbTableNames.SITESAML_SESSION_PLACEHOLDER)
@EqualsAndHashCode(callSuper = true)
public class DynamoDBSessionRow extends AbstractTtlDynamoDbRow<DynamoDBSessionRow> {
    @DynamoDBHashKey
    private String partitionKey;

    /**
     * DynamoDB leaves rows without a siteId out of this index, so only sessions with a site appear
     * there.
     */
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-session-gsi-1")
    private String siteId;

    private String creationTime;

    private long expirationTime;

    /**
     * Plain attribute: the DAO writes its own version conditions.
     */
    private long version;

    /**
     * The serialized session.
     */
    private ByteBuffer sessionData;

    @Override
    protected DynamoDBSessionRow builder() {
        // The row is its own builder, so whatever the base class does through builder() acts on
        // this instance.
        return this;
    }

    /**
     * The sessions table has no sort key.
     */
    @Override
    @DynamoDBIgnore
    public String getSortKey() {
        // DynamoDBIgnore keeps the mapper from reading or writing a sortKey attribute, so the null
        // is never stored.
        return null;
    }

    @Override
    public void setSortKey(String sortKey) {
        // Fails loudly, so no caller believes a sort key was kept.
        throw new UnsupportedOperationException("The sessions table has no sort key");
    }
}
