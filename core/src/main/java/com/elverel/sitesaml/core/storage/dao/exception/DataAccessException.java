/*
 * Storage-layer error that carries only a message and passes it up to the shared SiteSAMLException
 * base.
 */
package com.elverel.sitesaml.core.storage.dao.exception;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

public class DataAccessException extends SiteSAMLException {

    public DataAccessException(String message) {
        super(message);
    }
}
