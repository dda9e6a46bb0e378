/*
 * Receives a logout message that may be a request or a response.
 */
package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;

public interface LogoutRequestOrResponseReceiver {
    AbstractMessageContext<?> receiveLogoutRequestOrResponse(HttpServletRequest httpRequest);
}
