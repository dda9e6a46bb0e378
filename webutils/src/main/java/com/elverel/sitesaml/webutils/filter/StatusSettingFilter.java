package com.elverel.sitesaml.webutils.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that responds with a particular status code by setting it.
 * This filter should be installed as the last filter in the chain
 * because it ensures that the status code remains.
 */
public class StatusSettingFilter extends RequestMatchingFilter {

  private static final Logger LOG = LoggerFactory.getLogger(StatusSettingFilter.class);

  private final int m_responseCode;

  /**
   * Initializes a filter that intercepts a certain set of requests and sets the status.
   *
   * @param responseCode HTTP code to send as a response
   */
  public StatusSettingFilter(int responseCode) {
    m_responseCode = responseCode;
  }

  /**
   * Called when the request matches this filter.  Sets the status code immediately.
   *
   * @param request the servlet request we are processing
   * @param response the servlet response we are creating
   * @param chain the filter chain for invoking the next filter
   * @throws IOException if an I/O related error has occurred during this filtering operation
   *
   * @throws ServletException if an exception has occurred that interferes with the filter's normal
   *         operation
   */
  @Override
  public void doFilterWhenMatched(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    // setStatus only sets the code. Unlike sendError it writes no error body and doesn't commit
    // the response. The chain is not invoked, so later filters and the servlet never run for a
    // matched request.
    LOG.debug("Responding with status code {}", m_responseCode);
    ((HttpServletResponse) response).setStatus(m_responseCode);
  }

}
