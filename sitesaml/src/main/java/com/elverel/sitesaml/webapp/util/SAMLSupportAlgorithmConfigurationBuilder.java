package com.elverel.sitesaml.webapp.util;

import com.elverel.sitesaml.core.BasicSAMLSupportAlgorithmConfiguration;
import com.elverel.sitesaml.core.SAMLSupportAlgorithmConfiguration;

import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.springframework.util.ReflectionUtils;

/**
 * Builds an algorithm configuration from blocklisted digest short names. It maps those names to
 * XML Security URIs and to provider signature OIDs, using lookup tables built once per JVM on
 * first use.
 */
public class SAMLSupportAlgorithmConfigurationBuilder {

    /**
     * Holds some regex pattern strings used for handling different formats of OID/algorithm keys.
     */
    private static class ProviderKeyStringPatterns {
        /*
         * The format of provider keys for Signature algorithms differs between Javas. This handles these variations by matching against any key string ending in a dotted OID of the form x.x.x.x or longer.
         *
         * For example " Signature.MD5withRSA OID.1.2.xyz", "Alg.Alias.Signature.MD5withRSA 1.2.xyz" or "Signature.1.2.840.1xyz"
         */
        private static final Pattern KEY_OID = Pattern.compile(".*?(\\d+(?:[.]\\d+){3,})$");

        /*
         * An alias key string is prefixed by Alg.Alias.<Type> so match that and grab the type. Typically this gives Alg.Alias.Signature and you can ignore the 'Alg.Alias'
         * though you can't necessarily be sure about that given a provider can do weird things.
         */
        static final Pattern KEY_ALIAS_TYPE = Pattern.compile("^Alg[.]Alias[.](\\w+).*$");

        /*
         * A non alias key string starts with the type so we match that similarly.
         */
        private static final Pattern KEY_TYPE = Pattern.compile("^(\\w+)[.].*$");
    }

    /**
     * Guarded by the synchronized initialize(). The maps are written only there. Providers
     * registered after the first call are never seen.
     */
    private static boolean initialized = false;
    private static final Map<String, Set<String>> algorithmShortNameToURIs = new HashMap<>();
    private static final Map<String, Set<String>> algorithmShortNameToOIDs = new HashMap<>();

    private static synchronized void initialize() {
        if(initialized) return;

        // Both classes feed the same map, keyed by the lowercased text after '#'. A constant
        // ending in #rsa-sha256 registers under rsa-sha256.
        registerAlgorithmURIs(algorithmShortNameToURIs, XMLSignature.class); // Signature algorithms
        registerAlgorithmURIs(algorithmShortNameToURIs, MessageDigestAlgorithm.class); // Digest algorithms
        registerSignatureOIDs(algorithmShortNameToOIDs, Security.getProviders());

        initialized = true;
    }

    /**
     * Converts to a SAMLSupportAlgorithmConfiguration implementation from a collection of blocklisted digest algorithms (short names ie. sha256).
     *
     * @param blocklistedDigestAlgorithms
     *            the algorithms (short name) which we want to blocklist
     * @return the corresponding SAMLSupportAlgorithmConfiguration implementation
     */
    public static SAMLSupportAlgorithmConfiguration fromBlocklistedDigestAlgorithms(final Collection<String> blocklistedDigestAlgorithms) {
        // Fills the lookup tables before any conversion. After the first call this returns
        // immediately.
        initialize();
        // Produces three sets: digest URIs from the names as given, signature URIs from derived
        // names, and provider OIDs. Empty input gives three empty sets.
        return new BasicSAMLSupportAlgorithmConfiguration(convertToAlgorithmURIs(blocklistedDigestAlgorithms),
                convertToAlgorithmURIs(convertToSignatureAlgorithms(blocklistedDigestAlgorithms)), convertToSignatureOIDs(blocklistedDigestAlgorithms));
    }

    /**
     * Provided a digest/message algorithm, generate corresponding signatures algorithms (short names) that use that digest algorithm.
     *
     * @param digestAlgorithms
     *            a collection of digest algorithm shortnames
     * @return a set of signature algorithm shortnames that use those digest algorithms
     */
    private static Set<String> convertToSignatureAlgorithms(final Collection<String> digestAlgorithms) {
        Set<String> signatureAlgorithms = new HashSet<>();
        for(String digestAlgorithm : digestAlgorithms) {
            // For sha256 this adds rsa-sha256, dsa-sha256, ecdsa-sha256 and hmac-sha256.
            // Combinations with no registered URI are silently dropped in convertToAlgorithmURIs.
            signatureAlgorithms.add("rsa-" + digestAlgorithm);
            signatureAlgorithms.add("dsa-" + digestAlgorithm);
            signatureAlgorithms.add("ecdsa-" + digestAlgorithm);
            signatureAlgorithms.add("hmac-" + digestAlgorithm);
        }
        return signatureAlgorithms;
    }

    /**
     * Converts from the short name identifier for algorithms (ie. sha256) to the URI based identifiers.
     *
     * @param algorithmShortName
     *            the short name algorithm
     * @return the URI based algorithm identifiers
     */
    private static Set<String> convertToAlgorithmURIs(final Collection<String> algorithmShortName) {
        Set<String> algorithmURIs = new HashSet<>();
        for(String algorithm : algorithmShortName) {
            // Lowercased because every map key is lowercased. An unknown name contributes nothing
            // rather than failing.
            algorithmURIs.addAll(algorithmShortNameToURIs.getOrDefault(algorithm.toLowerCase(), Collections.emptySet()));
        }
        return algorithmURIs;
    }

    /**
     * Convert from any short name algorithm to corresponding available OIDs containing that algorithm.
     *
     * @param digestAlgorithmShortNames
     *            the digest/message algorithms short names
     * @return the OID that use those algorithms
     */
    private static Set<String> convertToSignatureOIDs(final Collection<String> digestAlgorithmShortNames) {
        Set<String> matchingSignatureOIDs = new HashSet<>();
        for(final String digestAlgorithmShortName : digestAlgorithmShortNames) {
            algorithmShortNameToOIDs.entrySet().forEach(entry -> {
                final String signatureAlgorithmShortName = entry.getKey();
                final Set<String> signatureOIDs = entry.getValue();
                // Case-insensitive substring match. sha256 matches sha256withrsa and
                // sha256withecdsa, and a broader name such as sha would match every key containing
                // it.
                if(signatureAlgorithmShortName.toLowerCase().contains(digestAlgorithmShortName.toLowerCase())) {
                    matchingSignatureOIDs.addAll(signatureOIDs);
                }
            });
        }
        return matchingSignatureOIDs;
    }

    /**
     * Helper function, using introspection, to try and crack and initialize algorithm names to URI mapping.
     *
     * @param algorithmShortNameToURIs
     *            the map to populate
     * @param clazz
     *            the class to introspect for the properties.
     */
    private static void registerAlgorithmURIs(final Map<String, Set<String>> algorithmShortNameToURIs, final Class<?> clazz) {
        // Visits only fields declared on the class itself, not inherited ones.
        ReflectionUtils.doWithLocalFields(clazz, field -> {
            // Check that it's a public static final field holding a string that (possibly) represents an algorithm URI.
            if(ReflectionUtils.isPublicStaticFinal(field) && field.getType() == String.class) {
                final String algorithmURI = (String)field.get(null);
                int shortNameIndex = algorithmURI.lastIndexOf("#");
                // Constants without '#' after the first character are skipped. Several URIs can
                // share a fragment, so each key holds a set.
                if(shortNameIndex > 0) {
                    String shortName = algorithmURI.substring(shortNameIndex + 1).toLowerCase();
                    algorithmShortNameToURIs.compute(shortName, (key, existingURIs) -> {
                        if(existingURIs == null) {
                            existingURIs = new HashSet<>(1);
                        }
                        existingURIs.add(algorithmURI);
                        return existingURIs;
                    });
                }
            }
        });
    }

    /**
     * Helper function to try and populate the algorithm names (will be the algorithm shortName!) to the respective signature OIDs. There is a one-to-many mapping possibly for short names because
     * different providers will register the same algorithm short name to different OID identifiers.
     *
     * @param algorithmShortNameToOIDs
     *            the map to populate
     * @param providers
     *            the providers to search
     */
    private static void registerSignatureOIDs(final Map<String, Set<String>> algorithmShortNameToOIDs, Provider... providers) {
        // Iterate over each provider and find those services that are signature services with an OID algorithm
        for(Provider prov : providers) {
            // The service is looked up by the OID, so only OIDs the provider resolves to a
            // Signature service are kept. The rest return null and are skipped.
            for(String oid : getSignatureOIDs(prov)) {
                Provider.Service service = prov.getService("Signature", oid);
                if(service == null) continue;

                // We should populate the mapping from servicesShortName (ie. maybe sha256, not URI identifier) to oid.
                // If there are multiple then that also doesn't really matter for our purposes.
                final String shortName = service.getAlgorithm().toLowerCase();
                algorithmShortNameToOIDs.compute(shortName, (key, existingOIDs) -> {
                    if(existingOIDs == null) {
                        existingOIDs = new HashSet<>();
                    }
                    existingOIDs.add(oid);
                    return existingOIDs;
                });
            }
        }
    }

    /**
     * Returns the OIDs of the provider keys whose type is Signature.
     *
     * @param prov
     *            the provider to search
     * @return a set of OIDs in dotted format that match with the Signature type
     */
    private static Set<String> getSignatureOIDs(final Provider prov) {
        Set<String> signatureOIDs = new HashSet<>();
        // Provider keys are Objects, so each key is converted with toString before matching.
        Iterator<Object> iter = prov.keySet().iterator();
        while(iter.hasNext()) {
            final String keyString = iter.next().toString();
            // Requires at least four dotted numbers at the end of the key. 1.2.840.113549
            // qualifies, but 1.2.840 is ignored.
            Matcher oidMatcher = ProviderKeyStringPatterns.KEY_OID.matcher(keyString);
            if(!oidMatcher.matches()) {
                /* Not of interest */
                continue;
            }
            final String oid = oidMatcher.group(1);

            String type;
            // The alias pattern is tried first because alias keys would otherwise match KEY_TYPE
            // with the type Alg.
            Matcher aliasTypeMatcher = ProviderKeyStringPatterns.KEY_ALIAS_TYPE.matcher(keyString);
            if(aliasTypeMatcher.matches()) {
                /* The first group captures the type */
                type = aliasTypeMatcher.group(1);
            } else {
                Matcher typeMatcher = ProviderKeyStringPatterns.KEY_TYPE.matcher(keyString);
                if(typeMatcher.matches()) {
                    /* The first group captures the type */
                    type = typeMatcher.group(1);
                } else {
                    // Neither pattern matched, so the type is unknown.
                    type = null;
                }
            }

            // Exact, case-sensitive comparison, so keys of any other type are discarded.
            if("Signature".equals(type)) {
                signatureOIDs.add(oid);
            }
        }
        return signatureOIDs;
    }
}
