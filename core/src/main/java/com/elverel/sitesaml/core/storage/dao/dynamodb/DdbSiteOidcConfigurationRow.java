/*
 * Maps one site's OIDC settings onto a DynamoDB item in the sitesaml table through DynamoDBMapper
 * annotations, with Lombok generating accessors, equals and hashCode that include the superclass
 * fields. The sort key starts as the OIDC info hint, and the sitesaml-gsi-1 index swaps hash and
 * range keys so OIDC rows can be queried by that hint across all partitions.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@DynamoDBTable(tableName = DdbTableNames.SITESAML_PLACEHOLDER)
@EqualsAndHashCode(callSuper = true)
public class DdbSiteOidcConfigurationRow extends AbstractDynamoDbRow<DdbSiteOidcConfigurationRow> {
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = "sitesaml-gsi-1")
    private String partitionKey;

    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey = InfoHint.OIDC_INFO.toString();

    private Boolean enabled;

    private String knownProviderAlias;

    private String salesforceDomain;

    /**
     * Starts as false, while enabled stays null until it is set.
     */
    private Boolean allowEmbeddedAuthenticationForEmbeddedVizzes = false;

    @Override
    protected DdbSiteOidcConfigurationRow builder() {
        return this;
    }
}
