package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps a {@link HttpServletRequest} to the SAML Session corresponding to the
 * principal making the request.
 */
@FunctionalInterface
public interface UserSessionMapper {

    /**
     * The returned session correlates received Responses with the requests it recorded.
     */
    UserSession apply(HttpServletRequest request);
}
