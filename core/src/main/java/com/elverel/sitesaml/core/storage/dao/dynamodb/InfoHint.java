package com.elverel.sitesaml.core.storage.dao.dynamodb;

/**
 * A means of decorating the "sort key" field in DynamoDB rows. The partition key is the site ID, and so to help
 * differentiate rows, and to help facilitate requests, we include a prefix indicating what kind of data is stored in a
 * particular row.
 */
public enum InfoHint {
  ENTITY_DESCRIPTOR_INFO,
  EVENT_INFO,
  OIDC_INFO,
  SAML_INFO,
  SITE_INFO,
  TOKEN_INFO,
  USER_INFO;

  /**
   * Exact, case-sensitive match on the constant name. Null or unknown input returns false instead
   * of throwing as valueOf would.
   */
  public static boolean hasValue(final String input) {
    for (final InfoHint value : InfoHint.values()) {
      if (value.name().equals(input)) {
        return true;
      }
    }

    return false;
  }
}
