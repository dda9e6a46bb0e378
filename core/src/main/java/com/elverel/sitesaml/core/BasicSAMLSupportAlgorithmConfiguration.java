/*
 * Holds three fixed sets of rejected identifiers (digest algorithm URIs, signature algorithm URIs
 * and certificate signature OIDs) and hands each back through the interface getters. The Lombok
 * constructor takes them in that order and rejects a null set with a NullPointerException, and
 * equality compares all three sets.
 */
package com.elverel.sitesaml.core;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class BasicSAMLSupportAlgorithmConfiguration implements SAMLSupportAlgorithmConfiguration
{
    @NonNull
	private final Set<String> blacklistedDigestAlgorithmURIs;

    @NonNull
    private final Set<String> blacklistedSignatureAlgorithmURIs;

    @NonNull
    private final Set<String> blacklistedCertificateSignatureOIDs;
    
    @Override
    @NonNull
    public Set<String> getBlacklistedDigestAlgorithmURIs()
    {
    	// Returns the stored set itself, not a copy.
    	return blacklistedDigestAlgorithmURIs;
    }
    
    @Override
    @NonNull
    public Set<String> getBlacklistedSignatureAlgorithmURIs()
    {
    	return blacklistedSignatureAlgorithmURIs;
    }
    
    @Override
    @NonNull
    public Set<String> getBlacklistedCertificateSignatureOIDs()
    {
    	return blacklistedCertificateSignatureOIDs;
    }
}
