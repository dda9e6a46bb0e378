/*
 * Checked exception signalling that a stored session's version differs from the expected one.
 */
package com.elverel.spring.session;

public class VersionMismatchException extends Exception {

    private static final long serialVersionUID = -535538225355704529L;

}
