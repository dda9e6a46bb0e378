package com.elverel.sitesaml.webapp;

import com.elverel.sitesaml.webapp.exception.ExceptionUtils;
import com.elverel.sitesaml.webapp.saml.SAMLAuthenticationRequired;
import com.elverel.sitesaml.webapp.saml.SAMLEntryPoint;
import com.elverel.sitesaml.webapp.telemetry.SiteSAMLAuthenticationFailureEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.util.Assert;
import org.springframework.web.util.WebUtils;

/**
 * Strategy used to handle a failed authentication request.
 */
public class SiteSAMLAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private final SAMLEntryPoint m_samlEntryPoint;
    private ApplicationEventPublisher m_applicationEventPublisher;

    /**
     * Construct a new instance of {@link SiteSAMLAuthenticationFailureHandler}.
     *
     * @param samlEntryPoint the {@link SAMLEntryPoint}.
     * @param applicationEventPublisher  the {@link ApplicationEventPublisher}.
     */
    public SiteSAMLAuthenticationFailureHandler(SAMLEntryPoint samlEntryPoint, ApplicationEventPublisher applicationEventPublisher) {
        Assert.notNull(samlEntryPoint, "samlEntryPoint may not be null");
        Assert.notNull(applicationEventPublisher, "applicationEventPublisher may not be null");
        m_samlEntryPoint = samlEntryPoint;
        m_applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Handles authentication failures.
     *
     * @param request the {@link HttpServletRequest}.
     * @param response the {@link HttpServletResponse}.
     * @param exception the {@link AuthenticationException}.
     * @throws IOException if writing the response fails
     * @throws ServletException if the entry point fails
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {

        // Publish the fact that authentication failed.
        m_applicationEventPublisher.publishEvent(new SiteSAMLAuthenticationFailureEvent(this, exception, request));

        // The event above is published before this branch, so every failure is reported, including
        // ones that restart authentication. A SAMLAuthenticationRequired anywhere in the cause
        // chain goes back to the entry point instead of getting a 401.
        SAMLAuthenticationRequired authenticationRequired = ExceptionUtils.getCauseOfType(exception, SAMLAuthenticationRequired.class);
        if (authenticationRequired != null) {
            m_samlEntryPoint.commence(request, response, authenticationRequired);
        }
        else {
            // Sets the standard servlet error attributes so the error page reached through
            // sendError can see the exception. No servlet name is supplied.
            WebUtils.exposeErrorRequestAttributes(request, exception, null);

            // Clear the flag set by the Spring session repository filter earlier in this request.
            request.removeAttribute("org.springframework.session.web.http.SessionRepositoryFilter.FILTERED");
            // The flag must be cleared before this call so that the session repository filter runs
            // again for the error dispatch.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
