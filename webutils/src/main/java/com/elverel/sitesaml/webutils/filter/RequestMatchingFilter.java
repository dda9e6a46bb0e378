/*
 * Sends each request to one of two handlers depending on a RequestMatcher set through setMatcher.
 * Matched requests go to the subclass's doFilterWhenMatched, and the rest go to
 * doFilterWhenNotMatched, which by default passes them on down the chain. The matcher must be set
 * before requests arrive.
 */
package com.elverel.sitesaml.webutils.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.RequestMatcher;

public abstract class RequestMatchingFilter implements Filter {

  private static final Logger LOG =
      LoggerFactory.getLogger(RequestMatchingFilter.class);

  private RequestMatcher m_matcher;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    boolean matches;
    try {
      // Any exception is logged and counted as no match, so the request still passes on. This
      // covers a non-HTTP request failing the cast, or a matcher that was never set.
      matches = m_matcher.matches((HttpServletRequest) request);
    } catch (Exception e) {
      LOG.error("Unable to determine if the request matches (assuming that it doesn't)", e);
      matches = false;
    }
    if (matches) {
      doFilterWhenMatched(request, response, chain);
    } else {
      doFilterWhenNotMatched(request, response, chain);
    }
  }

  public abstract void doFilterWhenMatched(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException;

  /**
   * Subclasses that override this without calling chain.doFilter end the chain for unmatched
   * requests.
   */
  public void doFilterWhenNotMatched(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    chain.doFilter(request, response);
  }

  public RequestMatcher getMatcher() {
    return m_matcher;
  }

  public void setMatcher(RequestMatcher matcher) {
    m_matcher = matcher;
  }

}
