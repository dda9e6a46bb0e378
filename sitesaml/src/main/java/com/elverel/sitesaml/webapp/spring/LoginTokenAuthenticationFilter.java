/*
 * Authenticates a request that carries a login token id and password, and logs the user in as the
 * Authentication stored with that token. The checks run in order: the id is present and is a UUID,
 * a password is present, the token exists, it has not expired and the password matches. Only after
 * all of them pass is the token deleted, which makes it single-use. On failure a failure event is
 * published and the exception is rethrown, so the base class's failure handler responds. On
 * success the saved request is removed and a success event is published.
 */
package com.elverel.sitesaml.webapp.spring;

import com.elverel.sitesaml.core.storage.dao.ILoginTokenDao;
import com.elverel.sitesaml.core.storage.model.LoginToken;

import java.io.IOException;
import java.time.Clock;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.util.StringUtils;

/**
 * Authenticates requests containing a password for a login token.
 * <p></p>
 * Handles requests to {@code /public/loginToken/token} with the following request params:
 * <ul>
 * <li> id: An id associated with a {@link com.elverel.sitesaml.core.storage.model.LoginToken}
 * <li> password: The password requesting the login token is required to know
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public class LoginTokenAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    /**
     * Used both to look up the token and to delete it after a successful check.
     */
    @Autowired
    private ILoginTokenDao m_loginTokenDao;

    /**
     * Injected rather than read from the system, so expiry checks follow whatever clock the
     * application supplies.
     */
    @Autowired
    private Clock m_clock;

    /**
     * Any saved request is discarded on success, so the success handler does not redirect back to
     * an earlier stored URL.
     */
    @Autowired
    private RequestCache m_requestCache;

    @Autowired
    private AuthenticationEventPublisher m_eventPublisher;

    public LoginTokenAuthenticationFilter() {
        // Requests that don't match this path pass through without an authentication attempt.
        super("/public/loginToken/token");
    }

    private String getLoginTokenId(HttpServletRequest request) {
        return request.getParameter("id");
    }

    private String getPassword(HttpServletRequest request) {
        return request.getParameter("password");
    }

    /**
     * Get the authentication for the login token specified in the request.  The login token must be
     * active and have the expected password.  This has the side effect of consuming a login token
     * such that it cannot be validated again.
     */
    protected Authentication getAuthentication(HttpServletRequest request) {
        String stringId = getLoginTokenId(request);
        if (StringUtils.isEmpty(stringId)) {
            throw new BadCredentialsException("Request does not contain a token id");
        }
        final UUID id;
        try {
            // A malformed id is turned into BadCredentialsException, so it follows the normal
            // failure path instead of escaping as an IllegalArgumentException.
            id = UUID.fromString(stringId);
        } catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Request does not contain a valid token id");
        }

        String password = getPassword(request);
        if (StringUtils.isEmpty(password)) {
            throw new BadCredentialsException("Request does not contain a password");
        }

        LoginToken loginToken = m_loginTokenDao.getById(id);
        if (null == loginToken) {
            throw new BadCredentialsException("Token not found");
        }

        // Expiry is strict: a token whose expiration equals the current instant is still accepted.
        if (loginToken.getExpiration().isBefore(m_clock.instant())) {
            throw new BadCredentialsException("Token expired at " + loginToken.getExpiration());
        }
        if (!loginToken.isValidPassword(password)) {
            throw new BadCredentialsException("Request contains invalid password");
        }

        // The token is only deleted once every check has passed, so a wrong password or an expired
        // token leaves the stored token as it was. A second request with the same id after success
        // gets "Token not found".
        m_loginTokenDao.delete(id);

        // The principal comes from the token's stored authentication, not from the request.
        return (Authentication) loginToken.getAuthentication();
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {
        Authentication result;
        try {
            // The result is decided here alone. This method never consults the authentication
            // manager.
            result = getAuthentication(request);

            if (result != null) {
                // Authentication succeeded; drop any saved request.
                m_requestCache.removeRequest(request, response);
            }
        } catch (AuthenticationException failed) {
            // Authentication failed
            m_eventPublisher.publishAuthenticationFailure(failed, null);
            // Rethrowing lets the base class run the configured failure handler.
            throw failed;
        }
        m_eventPublisher.publishAuthenticationSuccess(result);
        return result;
    }

    @Autowired
    @Override
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        super.setAuthenticationManager(authenticationManager);
    }

    @Autowired
    @Override
    public void setAuthenticationSuccessHandler(AuthenticationSuccessHandler successHandler) {
        super.setAuthenticationSuccessHandler(successHandler);
    }

    @Autowired
    @Override
    public void setAuthenticationFailureHandler(AuthenticationFailureHandler failureHandler) {
        super.setAuthenticationFailureHandler(failureHandler);
    }
}
