package com.vallalor.opensaml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both servlet objects are passed. The outgoing response is written to the servlet response.
 */
public interface ResponseSender
{
    /**
     * Sends a SAML Authentication Response for the given response context.
     */
    public ResponseContext sendResponse(
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            ResponseContext responseContext);

}
