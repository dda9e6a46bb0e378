/*
 * Placeholder table names that the mapper's table-name replacement swaps for the configured name.
 */
package com.elverel.sitesaml.core.storage.dao.dynamodb;

/**
 * Constants for DynamoDB table names.
 */
public class DdbTableNames {

    public static final String SITESAML_PLACEHOLDER = "sitesaml-PLACEHOLDER";
    public static final String SITESAML_SESSION_PLACEHOLDER = "sitesaml-sessions-PLACEHOLDER";

}
