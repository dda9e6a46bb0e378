/*
 * Maps one stored entity descriptor onto the shared table. The entityID goes in the partition key,
 * a fixed sort key marks the row's kind, and the descriptor is stored as XML text. Lombok's @Data
 * generates the getters and setters that satisfy the abstract key methods of the base class.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An entity descriptor row, keyed by entityID and the ENTITY_DESCRIPTOR_INFO sort key.
 */
@Data
@DynamoDBTable(tableName = DdbTableNames.SITESAML_PLACEHOLDER)
@EqualsAndHashCode(callSuper = true)
public class DdbEntityDescriptorRow extends AbstractDynamoDbRow<DdbEntityDescriptorRow> {
    /**
     * Also the range key of sitesaml-gsi-1, so index results for this kind come back ordered by
     * entityID.
     */
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = "sitesaml-gsi-1")
    private String partitionKey;

    /**
     * Its default doubles as the index hash key: querying sitesaml-gsi-1 with a fresh row lists
     * every descriptor row. Changing the default would hide existing rows from getAll.
     */
    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey = InfoHint.ENTITY_DESCRIPTOR_INFO.toString();

    /**
     * The marshalled XML of the descriptor.
     */
    private String idpEntityDescriptor;

    @Override
    protected DdbEntityDescriptorRow builder() {
        return this;
    }
}
