/*
 * Sends a logout response over an HTTP exchange, taking and returning a LogoutResponseContext for
 * cross-request tracking.
 */
package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LogoutResponseSender {
    LogoutResponseContext sendLogoutResponse(HttpServletRequest httpRequest,
                                             HttpServletResponse httpResponse,
                                             LogoutResponseContext logoutResponse);
}
