package com.elverel.sitesaml.webapp.filter;

import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContext;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Prevent SiteSAML from being embedded in Iframe elements from surrounding websites. This protects against clickjacking
 * attacks.
 * <p>
 * SiteSAML can only be embedded in an Iframe when:
 * <ol>
 * <li>the request matches ALLOWED_PATTERN, the Single Logout Protocol endpoint, or</li>
 * <li>the authentication context of the request allows embedding.</li>
 * </ol>
 */
public class SiteSAMLFrameOptionsFilter extends OncePerRequestFilter {

  private final Logger m_log = LoggerFactory.getLogger(getClass());

  private static final RequestMatcher ALLOWED_PATTERN = new AntPathRequestMatcher("/public/idp/SLO");

  @Override
  protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
      final FilterChain chain) throws ServletException, IOException {
    boolean allowEmbedding = false;
    try {
      final SiteSAMLAuthenticationContext authenticationContext =
          SiteSAMLAuthenticationContextFilter.maybeGetContext(request);
      // Any request to the SLO endpoint may be framed, whatever its authentication context.
      allowEmbedding = ALLOWED_PATTERN.matches(request)
          || (authenticationContext != null && authenticationContext.isAllowEmbedding());
    } catch (final Exception e) {
      // If something goes wrong, just in case, deny Iframe embedding
      m_log.error("Unable to determine whether X-Frame-Options should be sent, defaulting to DENY", e);
      // The finally block still runs after this return, so the chain proceeds with DENY added,
      // since allowEmbedding is still false.
      return;
    } finally {
      if (!allowEmbedding) {
        // The header is added before the chain runs, while the response can still take headers.
        response.addHeader("X-Frame-Options", "DENY");
      }
      chain.doFilter(request, response);
    }
  }
}
