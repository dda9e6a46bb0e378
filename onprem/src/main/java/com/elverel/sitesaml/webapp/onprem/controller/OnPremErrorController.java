/*
 * On premises, error page requests are not rendered as a view. They are answered with a redirect
 * to the configured error redirect URL. A startup check stops the bean from being created when
 * that URL is absent.
 */
package com.elverel.sitesaml.webapp.onprem.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elverel.sitesaml.webapp.SiteSAMLAuthenticationContext;
import com.elverel.sitesaml.webapp.SiteSAMLConfig;
import com.elverel.sitesaml.webapp.spring.BaseErrorController;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.servlet.ModelAndView;

/**
 * On-premise error controller
 *
 */
@Controller
public class OnPremErrorController extends BaseErrorController {
    private final Logger m_log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private SiteSAMLConfig m_siteSamlConfig;

    /**
     * This runs after injection, so a missing URL fails at startup instead of building
     * "redirect:null" on the first error.
     */
    @PostConstruct
    public void checkWiring() {
        // must have an error redirect url in on-prem
        Assert.notNull(m_siteSamlConfig.getErrorRedirectUrl(), "Error redirect URL must be set in on-prem");
    }

    @Override
    public ModelAndView errorHtml(final HttpServletRequest request,
                                  final HttpServletResponse response,
                                  final SiteSAMLAuthenticationContext authenticationContext) throws JsonProcessingException {
        m_log.info("There's some error with IDP configuration. So redirecting to error page configured in the error redirect url.");
        // With the "redirect:" prefix, Spring MVC sends an HTTP redirect to the URL instead of
        // looking up a view by that name.
        return new ModelAndView("redirect:" + m_siteSamlConfig.getErrorRedirectUrl());
    }
}
