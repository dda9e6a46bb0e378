/*
 * Extends the logback JSON layout so that each formatted event also carries a hostname field and
 * leaves out the context name.
 */
package com.elverel.sitesaml.webapp.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.json.classic.JsonLayout;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class SiteSAMLJsonLayout extends JsonLayout {

  private static final String HOSTNAME_KEY = "hostname";

  /**
   * Resolved once when the class loads, so every event shares one lookup; if the local host can't
   * be resolved, the value is "unknown".
   */
  private static final String HOSTNAME = resolveHostName();

  private static String resolveHostName() {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      return "unknown";
    }
  }

  public SiteSAMLJsonLayout() {
    // Disable "context" attribute
    setIncludeContextName(false);
  }

  @Override
  protected void addCustomDataToJsonMap(Map<String, Object> map, ILoggingEvent event) {
    map.put(HOSTNAME_KEY, HOSTNAME);
  }

}
