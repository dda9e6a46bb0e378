/*
 * Declares read access to the three blacklists of algorithm URIs and certificate signature OIDs.
 */
package com.elverel.sitesaml.core;

import java.util.Set;

public interface SAMLSupportAlgorithmConfiguration
{
    Set<String> getBlacklistedDigestAlgorithmURIs();
    Set<String> getBlacklistedSignatureAlgorithmURIs();
    Set<String> getBlacklistedCertificateSignatureOIDs();
}
