/*
 * Matches a request when its full request URI fits the regular expression given at construction.
 * The servlet API returns the URI as the path without the query string.
 */
package com.elverel.sitesaml.webutils.matcher;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matcher that looks at <code>ServletRequest.getRequestURI()</code>
 * and matches requests by pattern (i.e. a regex).
 */
public class UriPatternMatcher implements RequestMatcher {

  private static final Logger LOG =
      LoggerFactory.getLogger(UriPatternMatcher.class);

  private final Pattern m_pattern;

  public UriPatternMatcher(Pattern pattern) {
    m_pattern = pattern;
  }

  @Override
  public boolean matches(HttpServletRequest request) {
    String uri = request.getRequestURI();
    // matches() needs the whole URI to fit. For example, "/admin" matches only that exact path,
    // while "/admin.*" also matches "/admin/users".
    if (m_pattern.matcher(uri).matches()) {
      LOG.trace("URI '{}' matched pattern {}", uri, m_pattern);
      return true;
    } else {
      LOG.trace("URI '{}' did not match pattern {}", uri, m_pattern);
      return false;
    }
  }

}
