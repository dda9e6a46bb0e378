/*
 * Turns a SAMLSupportAlgorithmConfiguration into an OpenSAML whitelist/blacklist configuration.
 * Its blacklist is the union of the signature and digest algorithm URIs.
 */
package com.elverel.sitesaml.webapp.util;

import com.elverel.sitesaml.core.SAMLSupportAlgorithmConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.opensaml.xmlsec.WhitelistBlacklistConfiguration;
import org.opensaml.xmlsec.impl.BasicWhitelistBlacklistConfiguration;

/**
 * Miscellaneous stand alone utility methods.
 */
public class SiteSAMLUtils {

    public static WhitelistBlacklistConfiguration getWhitelistBlacklistConfiguration(
        SAMLSupportAlgorithmConfiguration alg) {
        // A set collapses a URI that appears in both source lists into a single entry.
        Set<String> blacklistedAlgorithms = new HashSet<>();
        blacklistedAlgorithms.addAll(alg.getBlacklistedSignatureAlgorithmURIs());
        blacklistedAlgorithms.addAll(alg.getBlacklistedDigestAlgorithmURIs());

        BasicWhitelistBlacklistConfiguration result = new BasicWhitelistBlacklistConfiguration();
        result.setBlacklistedAlgorithms(blacklistedAlgorithms);
        // BLACKLIST precedence makes the blacklist the list that applies if a whitelist is also
        // configured on this object.
        result.setWhitelistBlacklistPrecedence(WhitelistBlacklistConfiguration.Precedence.BLACKLIST);
        return result;
    }

}
