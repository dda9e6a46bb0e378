package com.elverel.sitesaml.webapp.filter;

import com.newrelic.api.agent.NewRelic;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.spring.SiteSAMLMetadataGenerator;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Sets MDC state required for logging
 */
public class LoggerContextFilter extends GenericFilterBean {

  private final SiteSAMLMetadataGenerator m_metadataGenerator;

  private final Logger m_log = LoggerFactory.getLogger(LoggerContextFilter.class);

  public LoggerContextFilter(final SiteSAMLMetadataGenerator metadataGenerator) {
    Assert.notNull(metadataGenerator, "SiteSAMLMetadataGenerator may not be null");

    m_metadataGenerator = metadataGenerator;
  }

  /**
   * Retrieve the REQUEST_ID value. If AWS injected a X-Amzn-Trace-Id header value, then use that as
   * the REQUEST_ID value. Otherwise generate one.
   *
   * @param httpRequest the current request
   * @return the REQUEST ID.
   */
  private String getRequestId(final HttpServletRequest httpRequest) {
    // Without the header, a 10-character random alphanumeric id is used instead.
    return Optional.ofNullable(httpRequest.getHeader("X-Amzn-Trace-Id")).orElseGet(() -> RandomStringUtils.randomAlphanumeric(10));
  }

  private void doBeforeChain(final ServletRequest request, final ServletResponse response) {
    // Failures here are only logged, so a problem building the logging context never blocks the
    // request.
    try {
      // Pooled threads can still hold MDC values from an earlier request, so clear them before
      // setting new ones.
      MDC.clear();

      // REQUEST_ID - Track a request across logs files
      final HttpServletRequest httpRequest = (HttpServletRequest) request;
      MDC.put(AdminLogger.MDC_KEY_REQUEST_ID, getRequestId(httpRequest));

      // SITE_ID - Track a request for a given site, may be null
      final String siteId = m_metadataGenerator.getSiteId(httpRequest);
      if (siteId != null) {
        MDC.put(AdminLogger.MDC_KEY_SITE_ID, siteId);
      }
    } catch (final Exception e) {
      m_log.error("Exception in doBeforeChain", e);
    }
  }

  private void doAfterChain(final ServletRequest request, final ServletResponse response) {
    try {
      // Add values to New Relic custom parameters
      final Map<String, String> contextMap = MDC.getCopyOfContextMap();
      MDC.clear();
      if (contextMap != null) {
        contextMap.forEach((key, val) -> NewRelic.addCustomParameter(key, val));
      }

      // While MDC has been cleared, the access logger will still want to log these values
      request.setAttribute(AdminLogger.REQUEST_ATTRIBUTE_ACCESS_LOG_METADATA, contextMap);
    } catch (final Exception e) {
      m_log.error("Exception in doAfterChain", e);
    }
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException {
    try {
      doBeforeChain(request, response);
      chain.doFilter(request, response);
    } finally {
      // This runs in finally so the MDC is cleared and reported even when the chain throws. The
      // original exception still propagates.
      doAfterChain(request, response);
    }
  }

}
