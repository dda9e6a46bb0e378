/*
 * Spring application event for a successful authentication. It carries the authenticated user's
 * details plus the pod and user-agent strings the publisher supplies.
 */
package com.elverel.sitesaml.webapp.telemetry;

import com.elverel.sitesaml.webapp.SiteSAMLUserDetails;

import lombok.NonNull;

import org.springframework.context.ApplicationEvent;

public class SiteSAMLAuthenticationSuccessEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private final SiteSAMLUserDetails userDetails;

	private final String pod;

	private final String userAgent;

	public SiteSAMLAuthenticationSuccessEvent(Object source, @NonNull SiteSAMLUserDetails userDetails, String pod, String userAgent) {
		super(source);
		this.userDetails = userDetails;
		this.pod = pod;
		this.userAgent = userAgent;
	}

	public SiteSAMLUserDetails getUserDetails() {
		return userDetails;
	}

	public String getPod() {
		return pod;
	}

	public String getUserAgent() {
		return userAgent;
	}
}
