/*
 * Holds shared key names for MDC entries and a request attribute.
 */
package com.elverel.sitesaml.webapp;

public interface AdminLogger {
  String MDC_KEY_SITE_ID = "SITE_ID";
  String MDC_KEY_REQUEST_ID = "REQUEST_ID";
  String REQUEST_ATTRIBUTE_ACCESS_LOG_METADATA = "ACCESS_LOG_METADATA";

}
