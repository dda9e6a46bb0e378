/*
 * Spring application event that pairs a failed authentication's exception with the servlet request
 * it came from. Listeners get both the failure cause and the request context.
 */
package com.elverel.sitesaml.webapp.telemetry;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationEvent;
import org.springframework.security.core.AuthenticationException;

public class SiteSAMLAuthenticationFailureEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private final HttpServletRequest request;

	private final AuthenticationException authenticationException;

	/**
	 * The argument order differs from the getter order: the exception comes before the request.
	 */
	public SiteSAMLAuthenticationFailureEvent(Object source, AuthenticationException exception, HttpServletRequest request) {
		super(source);
		this.authenticationException = exception;
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public AuthenticationException getAuthenticationException() {
		return authenticationException;
	}

}
