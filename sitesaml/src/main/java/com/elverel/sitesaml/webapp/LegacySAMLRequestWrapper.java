/*
 * Makes a request look as if it arrived at a configured external URL, taking scheme, host and port
 * from that URL instead of the container. The constructor also registers, through SAMLUtils, the
 * full URL that SAML destination checks should compare against. It builds that URL from the
 * external URL, the decoded request URI and an optional alias parameter, joined as plain strings.
 */
package com.elverel.sitesaml.webapp;

import com.vallalor.opensaml.util.SAMLUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class LegacySAMLRequestWrapper extends HttpServletRequestWrapper {
  // Looks for a query string param "alias=<alias-as-guid>".  Note the possible trailing "&".
  private static final Pattern QUERYSTRING_ALIAS = Pattern.compile("alias=([0-9a-f-]+)&?");

  private final URL m_externalUrl;

  private static String normalizeRequestURI(String requestURI, String queryString) {
    if (queryString != null) {
      final Matcher m = QUERYSTRING_ALIAS.matcher(queryString);
      // Only the first alias match is kept and every other query parameter is dropped. For
      // example, query "x=1&alias=ab-12&y=2" with URI "/sso" yields "/sso?alias=ab-12".
      if (m.find()) {
        // If we find query string parameter alias=<alias-as-guid>, rewrite the RequestURI.
        final String alias = m.group(1);

        return requestURI +
                "?alias=" + alias;
      }
    }

    return requestURI;
  }

  public LegacySAMLRequestWrapper(URL externalUrl, HttpServletRequest request) {
    super(request);

    m_externalUrl = externalUrl;

    String requestURI = normalizeRequestURI(urlDecode(request.getRequestURI()), urlDecode(request.getQueryString()));

    SAMLUtils.overrideRequestURLForValidatingDestination(request, m_externalUrl.toString() + requestURI);
  }

  public String getScheme() {
    return m_externalUrl.getProtocol();
  }

  public String getServerName() {
    return m_externalUrl.getHost();
  }

  public int getServerPort() {
    int urlPort = m_externalUrl.getPort();

    // A port of -1 means the URL has no explicit port, and any scheme other than http gets 443.
    if (urlPort == -1) {
      return m_externalUrl.getProtocol().equalsIgnoreCase("http") ? 80 : 443;
    }

    return m_externalUrl.getPort();
  }

  private static String urlDecode(String part) {
    if (part == null) {
      return part;
    }

    try {
      // UTF-8 is always available, so the catch below only turns the checked exception into an
      // unchecked one.
      return URLDecoder.decode(part, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
