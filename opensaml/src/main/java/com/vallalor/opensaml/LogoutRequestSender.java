/*
 * Sends a logout request over an HTTP exchange, taking and returning a LogoutRequestContext for
 * cross-request tracking.
 */
package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LogoutRequestSender {
    LogoutRequestContext sendLogoutRequest(HttpServletRequest httpRequest,
                                           HttpServletResponse httpResponse,
                                           LogoutRequestContext logoutRequest);
}
