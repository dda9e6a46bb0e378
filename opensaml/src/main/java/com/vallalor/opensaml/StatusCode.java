/*
 * Wraps the four top-level SAML 2.0 status code URIs of OpenSAML in an enum and maps a URI string
 * back to its constant.
 */
package com.vallalor.opensaml;

/**
 * SAML 2.0 status codes, as used in the message contexts.
 */
public final class StatusCode {

    private StatusCode() {
    }

    /**
     * The SAML 2.0 top-level status codes.
     */
    public enum TopLevel {
        /**
         * Each constant stores the OpenSAML URI, so getValue returns exactly the string OpenSAML
         * uses.
         */
        SUCCESS(org.opensaml.saml.saml2.core.StatusCode.SUCCESS),
        REQUESTER(org.opensaml.saml.saml2.core.StatusCode.REQUESTER),
        RESPONDER(org.opensaml.saml.saml2.core.StatusCode.RESPONDER),
        VERSION_MISMATCH(org.opensaml.saml.saml2.core.StatusCode.VERSION_MISMATCH);

        private final String value;

        TopLevel(String value) {
            this.value = value;
        }

        /** The status code URI. */
        public String getValue() {
            return value;
        }

        /**
         * The top-level code of a status code URI.
         *
         * @throws IllegalArgumentException for a URI that is no top-level status code
         */
        public static TopLevel parse(String uri) {
            // Exact, case-sensitive comparison over the four values; a null URI matches none and
            // so also ends in IllegalArgumentException, as does any second-level code.
            for (TopLevel code : values()) {
                if (code.value.equals(uri)) {
                    return code;
                }
            }
            throw new IllegalArgumentException("Not a SAML 2.0 top-level status code: " + uri);
        }
    }
}
