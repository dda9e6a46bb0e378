/*
 * Maps a site user onto one DynamoDB row whose partition key is the site id and whose sort key is
 * the USER_INFO hint joined to the user id with "::". The setters for the user id and user name
 * keep the sort key and the lowercased canonical name in step, so callers set only the source
 * values. Three global secondary indexes use the partition key as their range key and are hashed
 * on the sort key, the canonical name and the authentication type, which lets a user be found by
 * id, by case-insensitive name or by authentication type.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConvertedEnum;
import com.elverel.sitesaml.core.storage.model.SiteSAMLUser;
import com.elverel.sitesaml.shared.model.UserConfiguration;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Model for the DynamoDB table, converted to <code>SiteSAMLUser</code> by the DAO.
 *
 */
@DynamoDBTable(tableName = DdbTableNames.SITESAML_PLACEHOLDER)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class DdbSiteSamlUserRow extends AbstractDynamoDbRow<DdbSiteSamlUserRow> {
    /**
     * Holds the site id as a string, so every user of one site shares a partition; as the range
     * key of all three indexes it groups index results by site.
     */
    @DynamoDBHashKey
    @DynamoDBIndexRangeKey(globalSecondaryIndexNames = {
        "sitesaml-gsi-1",
        "sitesaml-gsi-2",
        "sitesaml-gsi-3"
    })
    private String partitionKey;


    /**
     * Derived from the user id by updateSortKey; the mapper also sets it directly when loading a
     * row.
     */
    @DynamoDBRangeKey
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-1")
    private String sortKey; // InfoHint.USER_INFO::userId

    private UUID userId;
    private String userName;

    /**
     * Lowercased copy of userName; hashing gsi-2 on it gives a case-insensitive name lookup.
     */
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-2")
    private String canonicalName;
    private String userAuthenticationId;
    @DynamoDBTypeConvertedEnum
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "sitesaml-gsi-3")
    private UserConfiguration.AuthenticationType userAuthenticationType;

    /**
     * Sets the sort key at once, so a new row already has "<USER_INFO>::" with an empty id part
     * before any user id is set.
     */
    public DdbSiteSamlUserRow() {
        updateSortKey();
    }

    /**
     * A null user leaves a row carrying only the default sort key; a user with a null site id
     * makes setSiteId throw NullPointerException.
     */
    DdbSiteSamlUserRow(final SiteSAMLUser siteSAMLUser) {
        this();
        if (siteSAMLUser != null) {
            this.setSiteId(siteSAMLUser.getSiteId());
            this.setUserAuthenticationId(siteSAMLUser.getAuthUserId());
            this.setUserAuthenticationType(siteSAMLUser.getAuthenticationType());
            this.setUserId(siteSAMLUser.getId());
            this.setUserName(siteSAMLUser.getUserName());
        }
    }

    /**
     * Returns this row itself, so the base class's chained calls act on this instance.
     */
    @Override
    protected DdbSiteSamlUserRow builder() {
        return this;
    }

    /**
     * Rebuilds the sort key because it embeds the user id; setting the field alone would leave the
     * key pointing at the old user.
     */
    public void setUserId(UUID userId) {
        this.userId = userId;
        updateSortKey();
    }

    /**
     * Rebuilds the canonical name so the gsi-2 key always matches the current name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        updateCanonicalName();
    }

    private void updateSortKey() {
        // Example: a user id of 5f0c...e1 gives "<USER_INFO>::5f0c...e1"; a null id gives
        // "<USER_INFO>::".
        this.setSortKey(String.format("%s::%s", InfoHint.USER_INFO.toString(),
                                                userId == null ? "" : userId.toString()));
    }

    private void updateCanonicalName() {
        // A null name clears the canonical name, so the row has no gsi-2 key.
        this.setCanonicalName(userName == null ? null : userName.toLowerCase());
    }

    /**
     * Ignored by the mapper because it is only a typed view of the partition key; a key that is
     * not a UUID makes UUID.fromString throw IllegalArgumentException.
     */
    @DynamoDBIgnore
    public UUID getSiteId() {
        return UUID.fromString(getPartitionKey());
    }

    /**
     * Stores the UUID's string form as the partition key; a null site id throws
     * NullPointerException.
     */
    public void setSiteId(UUID siteId) {
        this.setPartitionKey(siteId.toString());
    }

    @Override
    public String getPartitionKey() {
        return partitionKey;
    }

    @Override
    public String getSortKey() {
        return sortKey;
    }

    public UUID getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getUserAuthenticationId() {
        return userAuthenticationId;
    }

    public UserConfiguration.AuthenticationType getUserAuthenticationType() {
        return userAuthenticationType;
    }

    /**
     * @param partitionKey the partitionKey to set
     */
    @Override
    public void setPartitionKey(final String partitionKey) {
        this.partitionKey = partitionKey;
    }

    /**
     * @param sortKey the sortKey to set
     */
    @Override
    public void setSortKey(final String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * @param canonicalName the canonicalName to set
     */
    public void setCanonicalName(final String canonicalName) {
        this.canonicalName = canonicalName;
    }

    /**
     * @param userAuthenticationId the userAuthenticationId to set
     */
    public void setUserAuthenticationId(final String userAuthenticationId) {
        this.userAuthenticationId = userAuthenticationId;
    }

    /**
     * @param userAuthenticationType the userAuthenticationType to set
     */
    public void setUserAuthenticationType(final UserConfiguration.AuthenticationType userAuthenticationType) {
        this.userAuthenticationType = userAuthenticationType;
    }

}
