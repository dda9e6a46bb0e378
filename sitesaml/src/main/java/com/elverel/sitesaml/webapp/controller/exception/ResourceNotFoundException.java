/*
 * Signals that the requested resource is absent, with an optional cause, and reports status 404
 * through getHttpStatus.
 */
package com.elverel.sitesaml.webapp.controller.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import org.springframework.http.HttpStatus;

/**
 * Thrown when the requested resource does not exist; answered with {@link HttpStatus#NOT_FOUND}.
 */
public class ResourceNotFoundException extends SiteSAMLException {

  private static final long serialVersionUID = 1L;

  public ResourceNotFoundException(final String msg) {
    super(msg);
  }

  public ResourceNotFoundException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  @Override
  public HttpStatus getHttpStatus() {
    // Fixed for every instance, whatever the message or cause.
    return HttpStatus.NOT_FOUND;
  }
}
