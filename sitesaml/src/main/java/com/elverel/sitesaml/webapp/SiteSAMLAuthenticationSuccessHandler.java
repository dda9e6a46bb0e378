package com.elverel.sitesaml.webapp;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

/**
 * Strategy used to handle a successful authentication request.
 */
public class SiteSAMLAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    /**
     * Holds a one-shot target written by setTargetUrl. The next success removes it whether or not
     * it is used.
     */
    private static String TARGET_URL_SESSION_ATTRIBUTE_NAME = SiteSAMLAuthenticationSuccessHandler.class.getName() + ".targetUrl";
    private final RequestCache m_requestCache = new HttpSessionRequestCache();

    /**
     * Construct a new instance of {@link SiteSAMLAuthenticationSuccessHandler}.
     */
    public SiteSAMLAuthenticationSuccessHandler(String defaultTargetUrl) {
        // Fails fast with IllegalArgumentException unless the URL is absolute or starts with "/".
        Assert.isTrue(UrlUtils.isValidRedirectUrl(defaultTargetUrl), "defaultTargetUrl must be a valid redirect URL");
        setDefaultTargetUrl(defaultTargetUrl);
    }

    /**
     * Handles successful authentication requests.
     *
     * @param request the {@link HttpServletRequest}.
     * @param response the {@link HttpServletResponse}.
     * @param authentication the {@link Authentication}.
     * @throws ServletException
     * @throws IOException
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws ServletException, IOException {

        Optional<String> targetUrl = getTargetUrl(request, response);
        if (targetUrl.isPresent()) {
            // Redirect to a pre-authentication target url.
            getRedirectStrategy().sendRedirect(request, response, targetUrl.get());
            return;
        }
        // Fall back to the default success handling.
        super.onAuthenticationSuccess(request, response, authentication);
    }

    /**
     * Set custom target url for this request.
     *
     * @param request the {@link HttpServletRequest}.
     * @param targetUrl the custom target url.
     */
    public static void setTargetUrl(HttpServletRequest request, String targetUrl) {
        // Creates a session if none exists. A later call overwrites the earlier target.
        request.getSession().setAttribute(TARGET_URL_SESSION_ATTRIBUTE_NAME, targetUrl);
    }

    /**
     * Gets the pre-authentication target url (if any).
     * <p>
     * If session is null:
     *  - Do not create a session accidentally
     *  - means no previous custom target url
     * If custom target url is in the session:
     *  - remove it from the session
     *  - redirect to custom target url
     * Else SavedRequest from request cache:
     *  - If saved request is not a single logout request:
     *    - redirect to saved request
     *  - If saved request is a single logout request:
     *    - remove the saved request
     *    - redirect to default target url
     * Else no SavedRequest from request cache:
     *  - redirect to default target url
     *
     * @param request the HttpServletRequest.
     * @param response the HttpServletResponse.
     * @return the target url.
     */
    private Optional<String> getTargetUrl(HttpServletRequest request, HttpServletResponse response) {
        // If we don't have a session, there's no custom target url.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return Optional.empty();
        }

        // Get a custom target url.
        Optional<String> fromTargetUrl = Optional.ofNullable((String) session.getAttribute(TARGET_URL_SESSION_ATTRIBUTE_NAME));
        // Removed before the check, so a custom target applies to one success only and cannot
        // carry over to a later login.
        session.removeAttribute(TARGET_URL_SESSION_ATTRIBUTE_NAME);
        if (fromTargetUrl.isPresent()) {
            return fromTargetUrl;
        }

        // Get a saved request from the request cache.
        SavedRequest savedRequest = m_requestCache.getRequest(request, response);
        // Reached only when no custom target was set, so a custom target always wins over a saved
        // request.
        if (savedRequest == null) {
            return Optional.empty();
        }

        // Check if the saved request was a single logout request.
        if (savedRequest.getRedirectUrl().contains("/public/sp/SLO") || savedRequest.getRedirectUrl().contains("/public/idp/SLO")) {
            m_requestCache.removeRequest(request, response);
            return Optional.empty();
        }

        // Redirect to the saved request.
        return Optional.of(savedRequest.getRedirectUrl());
    }
}
