package com.elverel.sitesaml.webapp.filter;

import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.controller.exception.UnauthorizedException;
import com.elverel.sitesaml.webapp.exception.ExceptionUtils;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml.common.SAMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.NestedServletException;

/**
 * Turns exceptions raised for invalid requests further down the chain into error responses. Requests rejected by the
 * Spring Security firewall or with an invalid current uri get a 400, unsupported SAML requests a bad request error
 * and SAML security failures an unauthorized error. Anything else is rethrown.
 */
public class RejectInvalidRequestsFilter extends GenericFilterBean {

  private Logger m_log = LoggerFactory.getLogger(RejectInvalidRequestsFilter.class);

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response,
      final FilterChain chain) throws IOException, ServletException {

    // The response must be an HttpServletResponse. Otherwise this cast fails before the chain
    // runs.
    HttpServletResponse res = (HttpServletResponse) response;
    try {
      chain.doFilter(request, response);
    } catch (final Exception e) {
      // A wrapped firewall rejection is only recognised inside a NestedServletException. For both
      // 400 branches the exception is swallowed and only the status is set, with no body.
      if (e instanceof RequestRejectedException || (e instanceof NestedServletException
          && ExceptionUtils.getCauseOfType(e, RequestRejectedException.class) != null)) {
        // Spring Security HttpFirewall failed request, return a 400 status code so the client knows that
        // the request was not processed
        m_log.debug("Spring Security Firewall rejected this request. {}", e.getMessage());
        res.setStatus(HttpStatus.BAD_REQUEST.value());
      } else if ((e instanceof IllegalStateException || e instanceof IllegalArgumentException)
          && stackContainsMethod(e.getStackTrace(),
              "org.springframework.security.oauth2.client.filter.OAuth2ClientContextFilter",
              "calculateCurrentUri")) {
        // Spring encountered a invalid current uri, return a 400 status code so the client knows that the request
        // was not processed
        m_log.debug("Request was invalid. {}", e.getMessage());
        res.setStatus(HttpStatus.BAD_REQUEST.value());
      } else if (e instanceof ServletException) {
        SAMLException samlException = ExceptionUtils.getCauseOfType(e, SAMLException.class);
        // This is a case-sensitive substring match on the deepest SAMLException's message, so a
        // change in that wording moves these errors to the rethrow branch.
        if (samlException != null && samlException.getMessage() != null
            && samlException.getMessage().contains("Unsupported request")) {
          // Unsupported SAML request
          throw new BadRequestException(e.getMessage(), e);
        } else if (ExceptionUtils.getCauseOfType(e, org.opensaml.security.SecurityException.class) != null) {
          // SAML security exceptions
          throw new UnauthorizedException(e.getMessage(), e);
        } else {
          // Rethrow anything else
          m_log.error("Rethrowing original exception", e);
          // This compiles because of precise rethrow: e can only be an IOException, a
          // ServletException or unchecked.
          throw e;
        }
      } else {
        // Rethrow anything else
        m_log.error("Rethrowing original exception", e);
        throw e;
      }
    }
  }

  private static boolean stackContainsMethod(final StackTraceElement[] stackTrace, final String className,
      final String methodName) {
    for (final StackTraceElement stackTraceElement : stackTrace) {
      if (Objects.equals(className, stackTraceElement.getClassName())
          && Objects.equals(methodName, stackTraceElement.getMethodName())) {
        return true;
      }
    }
    return false;
  }
}
