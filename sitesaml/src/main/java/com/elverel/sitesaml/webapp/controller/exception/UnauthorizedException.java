/*
 * Signals a caller without the needed authorization, with an optional cause, and reports status
 * 401 through getHttpStatus.
 */
package com.elverel.sitesaml.webapp.controller.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import org.springframework.http.HttpStatus;

/**
 * Thrown when the caller is not authorized; answered with {@link HttpStatus#UNAUTHORIZED}.
 */
public class UnauthorizedException extends SiteSAMLException {

  private static final long serialVersionUID = 1L;

  public UnauthorizedException(final String msg) {
    super(msg);
  }

  public UnauthorizedException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  @Override
  public HttpStatus getHttpStatus() {
    // Fixed for every instance, whatever the message or cause.
    return HttpStatus.UNAUTHORIZED;
  }
}
