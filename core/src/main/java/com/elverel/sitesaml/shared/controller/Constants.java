/*
 * Holds a request-attribute name that filters set and controllers read. The private constructor
 * keeps the class from being instantiated.
 */
package com.elverel.sitesaml.shared.controller;

/**
 * Constants shared by the web controllers and filters.
 */
public final class Constants {

    /**
     * Request attribute holding the site ID (a UUID string) of the current request.
     */
    public static final String SITE_ID_REQUEST_ATTRIBUTE_NAME = "siteIdRequestAttribute";

    private Constants() {
    }
}
