package com.vallalor.opensaml;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

/**
 * Stores an identifier for a SAML user and information about their SAML
 * authentication event.
 */
@Data
@Builder
public class SAMLUserDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    // A flat mapping from the SAML attribute "Name" field, to the SAML attribute
    // value string(s).
    @NonNull
    private final Map<String, List<String>> attributes;

    // A URI identifying the user's authentication context class.
    //
    // For example, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password" or
    // "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"
    //
    // May be null if absent
    private final String authnContextClassRef;

    // The time at which the authentication took place
    @NonNull
    private final Instant authnInstant;

    // The user or system entity acting as the SAML Assertion Subject
    @NonNull
    private final NameID nameID;

    // An identifier for this user session, to be used for e.g. Single Logout
    //
    // May be null if absent
    private final String sessionIndex;

    // The NotOnOrAfter time after which this session is considered invalid
    //
    // May be null if absent
    private final Instant sessionNotOnOrAfter;
}
