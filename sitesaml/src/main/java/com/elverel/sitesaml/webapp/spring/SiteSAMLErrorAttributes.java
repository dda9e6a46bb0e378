/*
 * Extends Spring Boot's default error attributes with the external URL, the request id from the
 * logging MDC, and a status, displayable message and exception class derived from the error's
 * cause chain through ExceptionUtils functions. It then writes one error log line per handled
 * error. The logged text joins the top-level message and the root cause message.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.shared.model.SiteSAMLException;
import com.elverel.sitesaml.webapp.AdminLogger;
import com.elverel.sitesaml.webapp.HttpErrorLogger;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.exception.ExceptionUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.WebRequest;

@Component
public class SiteSAMLErrorAttributes extends DefaultErrorAttributes {
  /**
   * The logger is named after HttpErrorLogger, so these entries appear under that category rather
   * than this class.
   */
  private static final Logger m_log = LoggerFactory.getLogger(HttpErrorLogger.class);

  @Autowired
  private SiteSAMLConfig m_config;

  @Override
  public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
    Map<String, Object> errorAttributes = super.getErrorAttributes(webRequest, options);
    errorAttributes.put("externalUrl", m_config.getExternalUrl().toString());

    // Read from the MDC of the current thread; it is null when no request id was put there.
    String requestId = MDC.get(AdminLogger.MDC_KEY_REQUEST_ID);
    errorAttributes.put("requestId", requestId);

    Throwable error = getError(webRequest);

    HttpStatus status = ExceptionUtils.getRootCauseMessage(error, ExceptionUtils.SITESAML_EXCEPTION_HTTP_STATUS_FUNCTION);
    // The status and reason phrase from the base attributes are overwritten only when the cause
    // chain yields a status.
    if (status != null) {
      errorAttributes.put("status", status.value());
      errorAttributes.put("error", status.getReasonPhrase());
    }

    String displayableMessage = ExceptionUtils.getRootCauseMessage(error, ExceptionUtils.SITESAML_EXCEPTION_MESSAGE_FUNCTION);
    errorAttributes.put("displayableMessage", displayableMessage);

    String exceptionClass = ExceptionUtils.getRootCauseMessage(error, ExceptionUtils.REDACTED_EXCEPTION_CLASS_FUNCTION);
    errorAttributes.put("exceptionClass", exceptionClass);

    // Example: a top-level message "Request failed" with a root cause message "Connection refused"
    // logs "Request failed; caused by: Connection refused". If the two messages are equal, the
    // root cause is not repeated.
    String causeMessage = (error != null && error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : "";

    String rootCauseMessage = ExceptionUtils.getRootCauseMessage(error, ExceptionUtils.ROOT_CAUSE_FUNCTION);
    if (rootCauseMessage != null && !rootCauseMessage.equals(causeMessage)) {
      causeMessage += "; caused by: " + rootCauseMessage;
    }

    // SiteSAML and authentication failures are logged without a stack trace.
    boolean logStackTrace = !(error instanceof SiteSAMLException
        || error instanceof BadCredentialsException
        || error instanceof UsernameNotFoundException
        || error instanceof AccountStatusException
    );

    // The "path" value comes from the base class attributes. The throwable is passed only when a
    // stack trace is wanted, so authentication and SiteSAML errors log a single line.
    m_log.error("requestId=[" + requestId + "]"
            + ", url=[" + errorAttributes.get("path") + "]"
            + ", status=[" + errorAttributes.get("status") + "]"
            + ", cause=[" + causeMessage + "]"
            + ", displayableMessage=[" + displayableMessage + "]"
            + ", exceptionClass=[" + exceptionClass + "]",
        logStackTrace ? error : null
    );

    return errorAttributes;
  }
}
