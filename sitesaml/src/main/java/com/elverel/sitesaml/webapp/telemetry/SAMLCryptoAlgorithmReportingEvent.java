/*
 * Spring application event that carries one cryptographic algorithm URI and whether it was used as
 * a digest or a signature algorithm, for listeners to read through the getters.
 */
package com.elverel.sitesaml.webapp.telemetry;

import org.springframework.context.ApplicationEvent;

public class SAMLCryptoAlgorithmReportingEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	private String m_algorithmUri;
	private AlgorithmCategory m_algorithmCategory;

	/**
	 * Tells listeners which role the reported URI played in the SAML message.
	 */
	public static enum AlgorithmCategory {
		DIGEST, SIGNATURE
	}

	public SAMLCryptoAlgorithmReportingEvent(Object source, String algorithmUri, AlgorithmCategory algorithmCategory) {
		super(source);
		m_algorithmUri = algorithmUri;
		m_algorithmCategory = algorithmCategory;
	}

	public String getAlgorithmUri() {
		return m_algorithmUri;
	}

	public AlgorithmCategory getAlgorithmCategory() {
		return m_algorithmCategory;
	}
}
