/*
 * Declares an interface with no methods or constants.
 */
package com.elverel.sitesaml.webapp;

public interface HttpErrorLogger {

}
