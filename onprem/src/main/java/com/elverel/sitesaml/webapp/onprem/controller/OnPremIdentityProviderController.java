package com.elverel.sitesaml.webapp.onprem.controller;

import com.elverel.sitesaml.webapp.controller.BaseIdentityProviderController;

import org.springframework.stereotype.Controller;

/**
 * Private/on-premise-specific controller for SAML IdP
 *
 */
@Controller
public class OnPremIdentityProviderController extends BaseIdentityProviderController {
}
