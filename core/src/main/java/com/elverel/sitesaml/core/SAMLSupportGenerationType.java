/*
 * Bundles a legacy-endpoint flag, a minimum RSA key length and three algorithm blacklists into
 * each enum constant, copying the given collections into HashSets at construction. It stands apart
 * from the SAMLSupportGeneration interface: it implements no interface, has no entity-id flag or
 * EC minimum, and names its flag getter getUsingLegacyEndpoints.
 */
package com.elverel.sitesaml.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The SAMLSupportGenerationType enumerates the options that we currently
 * support for how the SAML core library is to operate.  Note that individual
 * options aren't enumerated, only complete sets of options (which are bundled
 * into what we refer to as "generations") are.
 */
public enum SAMLSupportGenerationType
{
    /**
     * Empty blacklists and a minimum of 0 impose no restriction.
     */
    GEN_0(true, 0,
          Collections.emptySet(),
          Collections.emptySet(),
          Collections.emptySet()),
    /**
     * Requires RSA keys of at least 2048 bits and blacklists the SHA-1 digest and RSA-SHA1
     * signature URIs plus three certificate OIDs.
     */
    GEN_1(false, 2048,
          Arrays.asList("http://www.w3.org/2000/09/xmldsig#sha1"),
          Arrays.asList("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
          Arrays.asList("1.2.840.113549.1.1.5", // SHA1WithRSA
                        "1.2.840.113549.1.5.10",
                        "1.2.840.113549.1.5.11"))
    ;
	/**
	 * Here the newest constant is GEN_1, whereas PredefinedSAMLSupportGeneration points LATEST at
	 * GEN_2.
	 */
	public static final SAMLSupportGenerationType LATEST = GEN_1;
	
	private final boolean m_usingLegacyEndpoints;

	private final int m_minimumRSAKeyLength;
	
	private final Set<String> m_blacklistedDigestAlgorithmURIs;

	private final Set<String> m_blacklistedSignatureAlgorithmURIs;

	private final Set<String> m_blacklistedCertificateSignatureOIDs;

    private SAMLSupportGenerationType(boolean usingLegacyEndpoints,
	                                  int minimumRSAKeyLength,
	                                  Collection<String> blacklistedDigestAlgorithmURIs,
	                                  Collection<String> blacklistedSignatureAlgorithmURIs,
	                                  Collection<String> blacklistedCertificateSignatureOIDs)
	{
		m_minimumRSAKeyLength = minimumRSAKeyLength;
		m_usingLegacyEndpoints = usingLegacyEndpoints;
		// Copying into a HashSet lets the constants pass lists from Arrays.asList and drops
		// duplicate entries; each getter then returns this stored set itself rather than a fresh
		// copy.
		m_blacklistedDigestAlgorithmURIs = new HashSet<>(blacklistedDigestAlgorithmURIs);
		m_blacklistedSignatureAlgorithmURIs = new HashSet<>(blacklistedSignatureAlgorithmURIs);
		m_blacklistedCertificateSignatureOIDs = new HashSet<>(blacklistedCertificateSignatureOIDs);
	}
	
	public boolean getUsingLegacyEndpoints()
	{
	    return m_usingLegacyEndpoints;
	}
	
	public int getMinimumRSAKeyLength()
	{
	    return m_minimumRSAKeyLength;
	}
	
	public Set<String> getBlacklistedDigestAlgorithmURIs()
	{
		return m_blacklistedDigestAlgorithmURIs;
	}

	public Set<String> getBlacklistedSignatureAlgorithmURIs()
	{
		return m_blacklistedSignatureAlgorithmURIs;
	}

	public Set<String> getBlacklistedCertificateSignatureOIDs()
	{
		return m_blacklistedCertificateSignatureOIDs;
	}
}
