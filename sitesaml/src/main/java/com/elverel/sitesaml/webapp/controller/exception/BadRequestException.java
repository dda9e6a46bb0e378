/*
 * Carries a message, and optionally a cause, for a request that cannot be served as sent, and
 * reports status 400 through getHttpStatus.
 */
package com.elverel.sitesaml.webapp.controller.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import org.springframework.http.HttpStatus;

/**
 * Thrown when the request is invalid; answered with {@link HttpStatus#BAD_REQUEST}.
 */
public class BadRequestException extends SiteSAMLException {

  private static final long serialVersionUID = 1L;

  public BadRequestException(final String msg) {
    super(msg);
  }

  public BadRequestException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  @Override
  public HttpStatus getHttpStatus() {
    // Fixed for every instance, whatever the message or cause.
    return HttpStatus.BAD_REQUEST;
  }
}
