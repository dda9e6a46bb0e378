/*
 * Signals a request that clashes with data already stored, with an optional cause, and reports
 * status 409 through getHttpStatus.
 */
package com.elverel.sitesaml.webapp.controller.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import org.springframework.http.HttpStatus;

/**
 * Thrown when the request conflicts with stored data; answered with {@link HttpStatus#CONFLICT}.
 */
public class ResourceConflictException extends SiteSAMLException {

  private static final long serialVersionUID = 1L;

  public ResourceConflictException(final String msg) {
    super(msg);
  }

  public ResourceConflictException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  @Override
  public HttpStatus getHttpStatus() {
    // The same status for every instance, whatever the message or cause.
    return HttpStatus.CONFLICT;
  }
}
