/*
 * Decides how to answer a viewer request that needs authentication. commence sends requests
 * matched by the private-request matcher to a 403 entry point. Other requests get the per-request
 * authentication context, whose site and setting a SiteSAMLAuthenticationException may override.
 * Then the SAML setting hands off to the SAML entry point, with the site id set as a request
 * attribute, and OIDC redirects to the site's authorize path. Pre-login is used whenever the site
 * or setting is missing, the setting is something else, or SAML start-up throws
 * BadRequestException.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.shared.controller.Constants;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContext;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContextFilter;
import com.elverel.sitesaml.webapp.controller.exception.BadRequestException;
import com.elverel.sitesaml.webapp.exception.SiteSAMLAuthenticationException;
import com.elverel.sitesaml.webapp.saml.SAMLEntryPoint;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Viewer authentication entry point that chooses between pre-login, SAML, OIDC, and API unauthorized handling.
 * Private requests get the API handling; otherwise the site's authentication setting decides, falling back to pre-login.
 */
@Component
public class SiteSAMLAuthenticationEntryPoint implements AuthenticationEntryPoint {
    private static final Logger log = LoggerFactory.getLogger(SiteSAMLAuthenticationEntryPoint.class);

    /**
     * Forwards on the server to /public/prelogin, so the browser keeps the original URL instead of
     * receiving a redirect.
     */
    private final LoginUrlAuthenticationEntryPoint m_preLoginEntryPoint;
    private final SAMLEntryPoint m_samlEntryPoint;
    /**
     * Answers with HTTP 403 and no redirect, which suits non-browser callers.
     */
    private final AuthenticationEntryPoint m_apiEntryPoint;

    /**
     * Used only for the OIDC case; DefaultRedirectStrategy prefixes the servlet context path to a
     * path beginning with "/".
     */
    private final RedirectStrategy m_redirectStrategy = new DefaultRedirectStrategy();

    @Autowired
    public SiteSAMLAuthenticationEntryPoint(SAMLEntryPoint samlEntryPoint, ISiteSAMLConfigurationService siteConfigurationService) {
        m_preLoginEntryPoint = createPreLoginEntryPoint();
        m_samlEntryPoint = samlEntryPoint;
        m_apiEntryPoint = new Http403ForbiddenEntryPoint();
    }

    private LoginUrlAuthenticationEntryPoint createPreLoginEntryPoint() {
        LoginUrlAuthenticationEntryPoint entryPoint = new LoginUrlAuthenticationEntryPoint("/public/prelogin");
        //Use forward instead of redirection
        entryPoint.setUseForward(true);
        return entryPoint;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        // Checked before anything else, so private requests never reach the login forward or the
        // SAML and OIDC redirects, whatever the exception carries.
        if (SecurityConfiguration.PRIVATE_REQUEST_MATCHER.matches(request)) {
            m_apiEntryPoint.commence(request, response, authException);
            return;
        }

        SiteSAMLAuthenticationContext context = SiteSAMLAuthenticationContextFilter.getContext(request);
        //If the exception carries a site and authentication setting, update the context to the exception's values
        if (authException instanceof SiteSAMLAuthenticationException) {
            SiteSAMLAuthenticationException siteSAMLAuthException = (SiteSAMLAuthenticationException) authException;
            UUID siteId = siteSAMLAuthException.getSiteId();
            UserConfiguration.AuthenticationType authSetting = siteSAMLAuthException.getAuthSetting();
            // The context returned here replaces the one read from the filter, so the exception's
            // site and setting win for the rest of this method.
            context = SiteSAMLAuthenticationContextFilter.overrideContext(request, siteId, authSetting);
        }

        // Both values are needed for the switch below; either one missing means no site-specific
        // login can be chosen.
        if (context.getSiteId() == null || context.getAuthSetting() == null) {
            //Without a site and authentication setting, fall back to pre-login
            m_preLoginEntryPoint.commence(request, response, authException);
            return;
        }

        switch (context.getAuthSetting()) {

        case SAML:
            // The site id is placed on the request as a string before delegating, so the SAML
            // entry point is called with it available.
            request.setAttribute(Constants.SITE_ID_REQUEST_ATTRIBUTE_NAME, context.getSiteId().toString());
            try {
                m_samlEntryPoint.commence(request, response, authException);
            } catch (BadRequestException e) {
                // Only BadRequestException is turned into a pre-login fallback; any other
                // exception from the SAML entry point propagates to the caller.
                log.error("Unable to commence SAML authentication as requested in SiteSAMLAuthenticationContext", e);
                m_preLoginEntryPoint.commence(request, response, authException);
            }
            break;

        case OIDC:
            // The site UUID is appended as the last path segment; a site id of
            // 123e4567-e89b-12d3-a456-426614174000 gives
            // /public/oidc/authorize/123e4567-e89b-12d3-a456-426614174000.
            String redirectUrl = "/public/oidc/authorize/" + context.getSiteId();
            m_redirectStrategy.sendRedirect(request, response, redirectUrl);
            break;

        default:
            m_preLoginEntryPoint.commence(request, response, authException);
            break;
        }
    }

}
