package com.elverel.sitesaml.webapp.controller;

import com.elverel.sitesaml.core.storage.model.SiteSAMLConfiguration;
import com.elverel.sitesaml.shared.model.UserConfiguration;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationSuccessHandler;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;
import com.elverel.sitesaml.webapp.exception.SiteSAMLAuthenticationException;
import com.elverel.sitesaml.webapp.service.ISiteSAMLConfigurationService;
import com.elverel.sitesaml.webapp.spring.SiteSAMLConfigurationConverter;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for unsecured web page.
 */
@Controller
public class PublicController {
    private static Logger LOG = LoggerFactory.getLogger(PublicController.class);

    @Autowired
    private SiteSAMLConfig m_siteSAMLConfig;

    @Autowired
    private ISiteSAMLConfigurationService m_samlConfigurationService;

    @Autowired
    private SiteSAMLConfigurationConverter m_configurationConverter;

    /**
     * This exposes the request's CSRF token to every view this controller renders.
     */
    @ModelAttribute("csrfToken")
    CsrfToken csrfToken(final CsrfToken token) {
        return token;
    }

    /**
     * Shows the user details page.
     * When in an authenticated context, it will show details from the UserDetails principal.
     */
    @RequestMapping("/public")
    ModelAndView userDetails(final @AuthenticationPrincipal SiteSAMLUserDetails user) {
        ModelAndView mav = new ModelAndView("user_details");
        mav.addObject("externalUrl", m_siteSAMLConfig.getExternalUrl());
        mav.addObject("userDetails", user);
        // The SAML configuration is looked up only for SAML users. The page still renders without
        // it when the site has none.
        if (user != null && user.getAuthenticationType() == UserConfiguration.AuthenticationType.SAML) {
            SiteSAMLConfiguration samlConfiguration
                = m_samlConfigurationService.getById(user.getSiteId());
            if (samlConfiguration != null) {
                mav.addObject("samlConfiguration",
                    m_configurationConverter.convertToSharedModel(samlConfiguration));
            }
        }
        return mav;
    }

    /**
     * This endpoint will trigger a re-login to the given site.
     * The re-login will redirect back to /public after the login completes.
     */
    @RequestMapping("/public/testLogin")
     void testLogin(
         final HttpServletRequest request,
         final @RequestParam("alias") UUID siteId,
         final @RequestParam(name = "authSetting", defaultValue = "SAML") UserConfiguration.AuthenticationType authSetting
     ) throws IOException, ServletException {
         // The target is stored before throwing, so after the re-login the user lands back on
         // /public.
         SiteSAMLAuthenticationSuccessHandler.setTargetUrl(
             request,
             m_siteSAMLConfig.getExternalUrl() + "/public"
         );
         // This always throws. The exception carries the site and type that drive the re-login.
         throw new SiteSAMLAuthenticationException("Re-login is required", siteId, authSetting);
     }

    /**
     * Forwards an authenticated user to the IdP SSO endpoint, which sends the SAML reply;
     * otherwise forwards to the pre-login page.
     */
    @RequestMapping({"/", "/public/login"})
    public String login(
        final @AuthenticationPrincipal SiteSAMLUserDetails userDetails
    ) throws Exception {
        // Not authenticated yet
        if (userDetails == null) {
            // A forward keeps the original request, so the target endpoints see the same
            // parameters and authentication.
            return "forward:/public/prelogin";
        }
        return "forward:/public/idp/SSO";
    }

    /**
     * Simple endpoint that exists so that clients can periodically ping this to stay logged in.
     */
    @RequestMapping("/public/keepAlive")
    @ResponseStatus(HttpStatus.OK)
    void keepAlive() { }
}
