/*
 * Matches a request when its whole remote address string fits the regular expression given at
 * construction, and logs each decision at trace level.
 */
package com.elverel.sitesaml.webutils.matcher;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matcher that looks at <code>ServletRequest.getRemoteAddr()</code>
 * and matches requests by pattern (i.e. a regex).
 */
public class RemoteAddrPatternMatcher implements RequestMatcher {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteAddrPatternMatcher.class);

  private final Pattern m_pattern;

  public RemoteAddrPatternMatcher(Pattern pattern) {
    m_pattern = pattern;
  }

  @Override
  public boolean matches(HttpServletRequest request) {
    String remoteAddr = request.getRemoteAddr();
    if (m_pattern.matcher(remoteAddr).matches()) {
      LOG.trace("Remote address '{}' matched pattern {}", remoteAddr, m_pattern);
      return true;
    } else {
      LOG.trace("Remote address '{}' did not match pattern {}", remoteAddr, m_pattern);
      return false;
    }
  }

}
