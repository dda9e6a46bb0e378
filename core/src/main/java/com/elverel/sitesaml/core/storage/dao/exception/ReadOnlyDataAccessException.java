/*
 * Storage error for a mutating call made while in read-only mode; it always reports HTTP 503
 * Service Unavailable.
 */
package com.elverel.sitesaml.core.storage.dao.exception;

import org.springframework.http.HttpStatus;

public class ReadOnlyDataAccessException extends DataAccessException {

    public ReadOnlyDataAccessException() {
        super("Mutating method called while in read-only mode!");
    }

    public HttpStatus getHttpStatus() {
        return HttpStatus.SERVICE_UNAVAILABLE;
    }
}
