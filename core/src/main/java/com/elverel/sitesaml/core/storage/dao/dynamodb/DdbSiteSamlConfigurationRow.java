/*
 * Maps one site's SAML settings, both identity-provider and service-provider data, onto a DynamoDB
 * item in the sitesaml table through DynamoDBMapper annotations, with Lombok generating accessors
 * and superclass-aware equality. It shares the key layout of the other site rows. The table key is
 * partitionKey plus sortKey, and sitesaml-gsi-1 reverses them so every SAML row can be found by
 * the SAML info hint.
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
public class DdbSiteSamlConfigurationRow extends AbstractDynamoDbRow<DdbSiteSamlConfigurationRow> {
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = "sitesaml-gsi-1")
    private String partitionKey;

    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey = InfoHint.SAML_INFO.toString();

    /**
     * Unlike the OIDC row's field of the same name, this one has no default and stays null until
     * set.
     */
    private Boolean allowEmbeddedAuthenticationForEmbeddedVizzes;

    private String attributeMapping;

    private String authenticationDomainId;

    private String authenticationTypeForEmbeddedVizzes;

    private Boolean enabled;

    private String entityDescriptorValidationResult;

    private String idpEntityDescriptor;

    private String spCertificate;

    private String spPrivateKey;

    private String generation;

    @Override
    protected DdbSiteSamlConfigurationRow builder() {
        return this;
    }
}
