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
 * A filter that responds immediately with a particular status code.
 */
public class ErrorSendingFilter extends RequestMatchingFilter {

  private static final Logger LOG = LoggerFactory.getLogger(ErrorSendingFilter.class);

  private final int m_responseCode;

  private final String m_responseCodeDescription;

  public ErrorSendingFilter(int responseCode) {
    this(responseCode, null);
  }

  /**
   * Initializes a filter that immediately responds with a particular status code and description.
   *
   * @param responseCode HTTP code to send in the response
   * @param responseCodeDescription description to send in the response
   */
  public ErrorSendingFilter(int responseCode, String responseCodeDescription) {
    m_responseCode = responseCode;
    m_responseCodeDescription = responseCodeDescription;
  }

  /**
   * Called when the request matches this filter.  Sends an error to the client immediately.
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
    // The chain is never invoked, so a matched request ends here and later filters and the servlet
    // don't run. The response is cast to HttpServletResponse, so a non-HTTP response fails with a
    // ClassCastException. With the one-argument constructor the description is null, both in the
    // log and in sendError.
    LOG.debug("Responding with status code {} {}", m_responseCode, m_responseCodeDescription);
    ((HttpServletResponse) response).sendError(m_responseCode, m_responseCodeDescription);
  }

}
