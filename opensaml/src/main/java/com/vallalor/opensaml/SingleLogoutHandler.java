package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles SAML Single Logout
 */
public interface SingleLogoutHandler {

    /**
     * HTTP Servlet Endpoint for receiving SingleLogout Requests and Responses
     */
    void processMessage(HttpServletRequest request,
            HttpServletResponse response);

    /**
     * Initiate global Single Logout, i.e. terminate HttpSession and external SAML
     * Sessions
     */
    void initiateSingleLogout(HttpServletRequest request,
            HttpServletResponse response);
}
