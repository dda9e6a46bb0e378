/*
 * Handles SAML responses on requests the given matcher selects. The receiver turns the request
 * into a ResponseContext. A SUCCESS top-level status yields an ExpiringUsernameAuthenticationToken
 * whose principal comes from the user details service, with no credentials and no authorities. A
 * receiver exception or any other status becomes BadCredentialsException, which the parent filter
 * treats as failed authentication.
 */
package com.elverel.sitesaml.webapp.saml;

import com.vallalor.opensaml.ResponseContext;
import com.vallalor.opensaml.ResponseReceiver;
import com.vallalor.opensaml.StatusCode;
import com.elverel.sitesaml.webapp.ExpiringUsernameAuthenticationToken;
import com.elverel.sitesaml.webapp.spring.SiteSAMLUserDetailsService;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Authentication processing filter that processes the SAML Response from the IdP. If everything checks out,
 * a new {@link ExpiringUsernameAuthenticationToken} is returned.
 */
public class SAMLProcessingFilter extends AbstractAuthenticationProcessingFilter {
    private final ResponseReceiver m_receiver;
    private final SiteSAMLUserDetailsService m_userDetailsService;

    /**
     * Lombok adds null checks for the matcher and the receiver only; the user details service is
     * not checked.
     */
    public SAMLProcessingFilter(@NonNull RequestMatcher requestMatcher, @NonNull ResponseReceiver receiver, SiteSAMLUserDetailsService userDetailsService) {
        super(requestMatcher);

        m_receiver = receiver;
        m_userDetailsService = userDetailsService;
    }

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
        throws AuthenticationException, IOException, ServletException {
        ResponseContext responseContext;
        try {
            // Any exception from parsing or checking the response is wrapped, with the cause kept,
            // so it reaches the parent filter as an authentication failure.
            responseContext = m_receiver.receiveAuthenticationResponse(request);
        } catch (Exception ex) {
            throw new BadCredentialsException("Exception processing SAML Response", ex);
        }

        // Only the top-level status is checked; any second-level status is ignored.
        if (responseContext.getStatusCode() == StatusCode.TopLevel.SUCCESS) {
            // the authentication expires with the session end given in the SAML response
            return new ExpiringUsernameAuthenticationToken(responseContext.getUserDetails().getSessionNotOnOrAfter(),
                    m_userDetailsService.loadUserBySAML(responseContext), null, Collections.emptyList());
        }

        // The message names the status that was received, which helps tell an IdP rejection from a
        // processing error.
        throw new BadCredentialsException("SAML StatusCode " + responseContext.getStatusCode());
    }
}
