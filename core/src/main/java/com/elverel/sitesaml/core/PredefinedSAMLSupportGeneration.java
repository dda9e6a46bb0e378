/*
 * Fixes the supported generations as enum constants, each wrapping a BasicSAMLSupportGeneration,
 * and answers every interface method by forwarding to that wrapped value. Constructor arguments
 * run in this order: legacy endpoints, legacy entity id, minimum RSA bits, minimum EC field size,
 * then the algorithm blacklists.
 */
package com.elverel.sitesaml.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum PredefinedSAMLSupportGeneration implements SAMLSupportGeneration
{
	/**
	 * A minimum of 0 lets every key pass, since the checks reject only lengths below the minimum;
	 * with empty blacklists this generation restricts nothing.
	 */
	GEN_0(new BasicSAMLSupportGeneration(true, true, 0, 0, new BasicSAMLSupportAlgorithmConfiguration(Collections.emptySet(), Collections.emptySet(),
			Collections.emptySet()))),
	/**
	 * Turns off legacy endpoints, requires RSA moduli of at least 2048 bits, and blacklists the
	 * SHA-1 digest and RSA-SHA1 signature URIs plus three certificate OIDs; the EC minimum stays
	 * 0.
	 */
	GEN_1(new BasicSAMLSupportGeneration(false, true, 2048, 0, new BasicSAMLSupportAlgorithmConfiguration(Collections.singleton("http://www.w3.org/2000/09/xmldsig#sha1"),
			Collections.singleton("http://www.w3.org/2000/09/xmldsig#rsa-sha1"), new HashSet<String>(Arrays.asList(
					"1.2.840.113549.1.1.5",
					"1.2.840.113549.1.5.10",
					"1.2.840.113549.1.5.11" ))))),
    /**
     * Same limits as GEN_1, except that the legacy entity id is also turned off.
     */
    GEN_2(new BasicSAMLSupportGeneration(false, false, 2048, 0, new BasicSAMLSupportAlgorithmConfiguration(Collections.singleton("http://www.w3.org/2000/09/xmldsig#sha1"),
			Collections.singleton("http://www.w3.org/2000/09/xmldsig#rsa-sha1"), new HashSet<String>(Arrays.asList(
					"1.2.840.113549.1.1.5",
					"1.2.840.113549.1.5.10",
					"1.2.840.113549.1.5.11" )))))
    ;
	public static final PredefinedSAMLSupportGeneration LATEST = GEN_2;

	private final BasicSAMLSupportGeneration m_value;

	PredefinedSAMLSupportGeneration(BasicSAMLSupportGeneration gen)
	{
		m_value = gen;
	}

	@Override
	public boolean isUsingLegacyEndpoints()
	{
		return m_value.isUsingLegacyEndpoints();
	}

    @Override
    public boolean isUsingLegacyEntityId()
    {
        return m_value.isUsingLegacyEntityId();
    }

	@Override
	public int getMinimumRSAKeyLength()
	{
		return m_value.getMinimumRSAKeyLength();
	}

    @Override
    public int getMinimumECCKeyLength()
    {
        return m_value.getMinimumECCKeyLength();
    }

	@Override
	public Set<String> getBlacklistedDigestAlgorithmURIs()
	{
		return m_value.getBlacklistedDigestAlgorithmURIs();
	}

	@Override
	public Set<String> getBlacklistedSignatureAlgorithmURIs()
	{
		return m_value.getBlacklistedSignatureAlgorithmURIs();
	}

	@Override
	public Set<String> getBlacklistedCertificateSignatureOIDs()
	{
		return m_value.getBlacklistedCertificateSignatureOIDs();
	}
}
