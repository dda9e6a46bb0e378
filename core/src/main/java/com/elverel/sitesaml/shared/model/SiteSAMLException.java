/*
 * The unchecked base exception that carries its own HTTP status, so an error handler can turn it
 * into a response. serialVersionUID pins the serial form of the class.
 */
package com.elverel.sitesaml.shared.model;

import org.springframework.http.HttpStatus;

/**
 * Base unchecked exception of the application. Subclasses override getHttpStatus to choose the
 * response status.
 */
public class SiteSAMLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SiteSAMLException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the original stack trace stays attached.
     */
    public SiteSAMLException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The status of the error response; 500 unless a subclass says otherwise.
     */
    public HttpStatus getHttpStatus() {
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
