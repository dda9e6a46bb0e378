/*
 * Drives a SAML Single Logout workflow over one HTTP request. It either receives a logout message
 * or starts logout locally, clears the authenticated principal, then asks the request's
 * UserSession for the next open SAML session and sends a LogoutRequest for it, returning once one
 * message goes out. When the UserSession reports every session terminated, it invalidates the HTTP
 * session and then either answers the LogoutRequest that began the workflow or hands off to the
 * subclass's completion hook. That originating LogoutRequest is kept in an HTTP session attribute
 * across round trips, and a request attribute stops the same request from being handled twice.
 */
package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.AbstractMessageContext;
import com.vallalor.opensaml.Issuance;
import com.vallalor.opensaml.LocalSingleLogoutService;
import com.vallalor.opensaml.LogoutRequestContext;
import com.vallalor.opensaml.LogoutResponseContext;
import com.vallalor.opensaml.NoSupportedEndpointException;
import com.vallalor.opensaml.SingleLogoutHandler;
import com.vallalor.opensaml.UserSession;
import com.vallalor.opensaml.UserSessionMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply onSingleLogoutWorkflowCompleted; the Lombok-generated constructor takes the
 * mapper and the service in field order and rejects null for either.
 */
@RequiredArgsConstructor
public abstract class SingleLogoutHandlerImpl implements SingleLogoutHandler {

	private static final Logger log = LoggerFactory.getLogger(SingleLogoutHandlerImpl.class);

	/**
	 * Session attribute holding the LogoutRequest that began the workflow until every SAML session
	 * has ended, so it can be answered on a later request.
	 */
	private static final String ORIGINAL_LOGOUT_REQUEST_SESSION_ATTR = SingleLogoutHandlerImpl.class.getName() + ":Original:"
			+ LogoutRequestContext.class.getName();
	/**
	 * Request attribute set on the first handle call so that any later call on the same request
	 * returns at once.
	 */
	private static final String ALREADY_BEING_PROCESSED_REQUEST_ATTR = SingleLogoutHandlerImpl.class.getName()
	+ ":AlreadyBeingProcessed";

	@NonNull
	private final UserSessionMapper sessionMapper;

	@NonNull
	private final LocalSingleLogoutService singleLogoutService;

	/**
	 * Runs when the workflow ends with no LogoutRequest to answer: no HTTP session, a finished
	 * locally started logout, or a store with nothing to pop; the subclass must write the HTTP
	 * response.
	 */
	@SuppressWarnings("RedundantThrows")
	protected abstract void onSingleLogoutWorkflowCompleted(HttpServletRequest httpRequest, HttpServletResponse httpResponse);

	@SneakyThrows
	@SuppressWarnings("RedundantThrows")
	protected void clearAuthenticatedPrincipal(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// @SneakyThrows lets the checked ServletException from logout escape without being
		// declared.
		httpRequest.logout();
	}

	@SuppressWarnings("RedundantThrows")
	protected void invalidateHttpSession(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// Passing false avoids creating a session only to invalidate it.
		HttpSession session = httpRequest.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	/**
	 * Removes the saved request as it reads it, so it is answered at most once; returns null when
	 * nothing was saved.
	 */
	private LogoutRequestContext popOriginalLogoutRequest(HttpSession httpSession) {
		LogoutRequestContext result = (LogoutRequestContext) httpSession.getAttribute(ORIGINAL_LOGOUT_REQUEST_SESSION_ATTR);
		if (result != null)
			httpSession.removeAttribute(ORIGINAL_LOGOUT_REQUEST_SESSION_ATTR);
		return result;
	}
	private void recordOriginalLogoutRequest(HttpSession httpSession, LogoutRequestContext logoutRequest) {
		httpSession.setAttribute(ORIGINAL_LOGOUT_REQUEST_SESSION_ATTR, logoutRequest);
	}

	@Override
	public void processMessage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		handle(httpRequest, httpResponse, true);
	}

	@Override
	public void initiateSingleLogout(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		handle(httpRequest, httpResponse, false);
	}

	private void handle(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean asSAMLMessage) {

		if (httpRequest.getAttribute(ALREADY_BEING_PROCESSED_REQUEST_ATTR) != null) {
			log.debug("Current request is already being processed");
			return;
		} else {
			httpRequest.setAttribute(ALREADY_BEING_PROCESSED_REQUEST_ATTR, this);
		}

		// With no HTTP session there is no saved state to act on, so the workflow ends here; the
		// guard attribute stays set.
		HttpSession httpSession = httpRequest.getSession(false);
		if (httpSession == null) {
			log.warn("HTTP session not present: nothing to do");
			onSingleLogoutWorkflowCompleted(httpRequest, httpResponse);
			return;
		}
		final AbstractMessageContext<?> requestContext;
		if (asSAMLMessage) {
			// A remote LogoutRequest logs the user out locally at once, while a LogoutResponse
			// only advances the loop to the next session.
			requestContext = singleLogoutService.receiveLogoutRequestOrResponse(httpRequest);
			if (requestContext instanceof LogoutRequestContext) {
				log.debug("Received LogoutRequest: {}", requestContext);
				clearAuthenticatedPrincipal(httpRequest, httpResponse);
			} else if (requestContext instanceof LogoutResponseContext) {
				log.debug("Received LogoutResponse: {}", requestContext);
				// continue to next request if necessary
			} else {
				log.error("Invalid value returned from receiveLogoutRequestOrResponse: {}", requestContext);
				throw new RuntimeException("Invalid value returned from receiveLogoutRequestOrResponse");
			}
		} else {
			// A locally started logout has no incoming message, so completion falls to a saved
			// request or the hook.
			clearAuthenticatedPrincipal(httpRequest, httpResponse);
			requestContext = null;
		}
		UserSession session = sessionMapper.apply(httpRequest);
		// Repeats only when a send fails with NoSupportedEndpointException; every other path
		// returns.
		while (true) {
			if (session.isTerminated()) {
				log.debug("All SAML sessions are terminated. Invalidating HTTP session.");
				LogoutRequestContext logoutRequest = null;
				// The current LogoutRequest is answered first; otherwise, for example when this
				// call carries the last LogoutResponse, the one saved on an earlier round trip is
				// used.
				if (requestContext instanceof LogoutRequestContext) {
					logoutRequest = (LogoutRequestContext) requestContext;
				} else {
					logoutRequest = popOriginalLogoutRequest(httpSession);
				}
				// Invalidation must come after popOriginalLogoutRequest, because the saved
				// attribute is lost with the session.
				invalidateHttpSession(httpRequest, httpResponse);

				if (logoutRequest == null) {
					log.debug("Completing the Single Logout workflow by delegating to onSingleLogoutWorkflowCompleted handler.");
					onSingleLogoutWorkflowCompleted(httpRequest, httpResponse);
				} else {
					log.debug("Completing the Single Logout workflow by sending LogoutResponse for {} {}",
							logoutRequest == requestContext ? "current" : "previously-received", logoutRequest);
					singleLogoutService.sendLogoutResponse(httpRequest, httpResponse,
							LogoutResponseContext.successful(logoutRequest).build());
				}
				return;
			} else if (requestContext instanceof LogoutRequestContext) {
				log.debug("Not all SAML sessions are terminated yet. Recording current {} for future response",
						requestContext);
				// Saved so the round trip that ends the last session can answer it; a later
				// incoming LogoutRequest overwrites it.
				recordOriginalLogoutRequest(httpSession, (LogoutRequestContext) requestContext);
			}

			// Sessions this side issued (LOCAL) are ended before sessions received from remote
			// parties.
			LogoutRequestContext nextLogoutRequest = session.popLogoutRequest(Issuance.LOCAL);
			if (nextLogoutRequest == null) {
				nextLogoutRequest = session.popLogoutRequest(Issuance.REMOTE);
			}
			if (nextLogoutRequest == null) {
				log.error("Invalid state: popLogoutRequest returned null even though not all SAML sessions are terminated");
				invalidateHttpSession(httpRequest, httpResponse);
				onSingleLogoutWorkflowCompleted(httpRequest, httpResponse);
				return;
			}

			log.debug("Sending LogoutRequest for {}", nextLogoutRequest);

			try {
				// The service writes the HTTP response, so handling stops here and resumes when
				// the LogoutResponse comes back through processMessage.
				singleLogoutService.sendLogoutRequest(httpRequest, httpResponse, nextLogoutRequest);
				return;
			} catch (NoSupportedEndpointException e) {
				// The session was already popped, so the next pass moves on to another session
				// instead of retrying this one.
				log.info("Unable to send {} due to {}", nextLogoutRequest, e.toString());
				// Try again
			}
		}
	}

}
