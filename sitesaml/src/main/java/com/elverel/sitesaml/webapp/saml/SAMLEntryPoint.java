package com.elverel.sitesaml.webapp.saml;

import com.vallalor.opensaml.AuthnRequestContext;
import com.vallalor.opensaml.AuthnRequestSender;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Entry point and filter that starts SAML authentication. If the authentication exception is a
 * {@link SAMLAuthenticationRequired}, its requested context is used.
 * Delegates to {@link AuthnRequestSender} to construct a valid AuthnRequest and send it to
 * the configured IdP.
 */
public class SAMLEntryPoint extends GenericFilterBean implements AuthenticationEntryPoint {
    private static final Logger log = LoggerFactory.getLogger(SAMLEntryPoint.class);

    private final AuthnRequestSender authnRequestSender;

    /**
     * Sends SAML request to IdP.
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
        throws IOException, ServletException {
        // Any other exception type, including null, yields a null context.
        AuthnRequestContext requestedContext = getRequestedContext(authException);
        // authException is null when this runs as a filter, hence the guard before getMessage.
        log.debug("SAML authentication requested ({}) with context: {}",
                authException != null ? authException.getMessage() : null, requestedContext);
        authnRequestSender.sendAuthenticationRequest(request, response, requestedContext);
    }

    private AuthnRequestContext getRequestedContext(AuthenticationException authException)
    {
        AuthnRequestContext requestedContext = null;
        // instanceof is false for null, so no separate null check is needed.
        if (authException instanceof SAMLAuthenticationRequired) {
            SAMLAuthenticationRequired samlAuthenticationRequired = (SAMLAuthenticationRequired) authException;
            requestedContext = samlAuthenticationRequired.getRequestedContext();
        }
        return requestedContext;
    }

    /**
     * This method is fired when the {@link SAMLEntryPoint} filter is applied
     * in the chain; it always starts authentication without a requested context.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        // The chain is never continued, because the response is taken over by the request sent to
        // the IdP. The casts assume an HTTP request and response.
        commence((HttpServletRequest) request, (HttpServletResponse) response, null);
    }

    public SAMLEntryPoint(AuthnRequestSender authnRequestSender)
    {
        super();
        this.authnRequestSender = authnRequestSender;
    }
}
