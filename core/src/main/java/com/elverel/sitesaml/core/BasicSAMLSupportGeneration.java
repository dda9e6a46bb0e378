/*
 * Combines two legacy flags and two minimum key lengths with a separate algorithm configuration
 * into one SAMLSupportGeneration. Lombok getters supply the flag and key-length methods, while the
 * three blacklist methods forward to the wrapped configuration, so two instances sharing one
 * configuration report the same blacklists.
 */
package com.elverel.sitesaml.core;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@AllArgsConstructor(access=AccessLevel.PUBLIC)
@Getter
@EqualsAndHashCode
@ToString
public class BasicSAMLSupportGeneration implements SAMLSupportGeneration
{
	private final boolean usingLegacyEndpoints;
    private final boolean usingLegacyEntityId;
	private final int minimumRSAKeyLength;
    private final int minimumECCKeyLength;
	
	/**
	 * Lombok's constructor rejects a null configuration, so the forwarding getters below never
	 * dereference null.
	 */
	@NonNull
	private final SAMLSupportAlgorithmConfiguration algorithmConfiguration;
	
	@Override
	public Set<String> getBlacklistedDigestAlgorithmURIs()
	{
		return algorithmConfiguration.getBlacklistedDigestAlgorithmURIs();
	}

	@Override
	public Set<String> getBlacklistedSignatureAlgorithmURIs()
	{
		return algorithmConfiguration.getBlacklistedSignatureAlgorithmURIs();
	}

	@Override
	public Set<String> getBlacklistedCertificateSignatureOIDs()
	{
		return algorithmConfiguration.getBlacklistedCertificateSignatureOIDs();
	}
}
