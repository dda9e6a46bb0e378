package com.vallalor.opensaml.impl;

import com.vallalor.opensaml.SAMLPairing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.xmlsec.WhitelistBlacklistConfiguration;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.CollectionKeyInfoCredentialResolver;

/**
 * A factory for creating {@link Decrypter} objects.
 * 
 *
 */
class DecrypterFactory {
    
    /** The encrypted key resolver to use. */
    private static final EncryptedKeyResolver ENCRYPTED_KEY_RESOLVER;
    
    static {
        // Encrypted keys are looked for inline first, then via the element's encrypted-key
        // references, then via retrieval methods. The chain is built once and shared by every
        // Decrypter.
        ENCRYPTED_KEY_RESOLVER = new ChainingEncryptedKeyResolver(
            Arrays.asList(
                new InlineEncryptedKeyResolver(), 
                new EncryptedElementTypeEncryptedKeyResolver(), 
                new SimpleRetrievalMethodEncryptedKeyResolver()));
    }
    
    /**
     * Get a new {@link Decrypter} created according to the specified pairing's
     * local encryption credentials.
     * @param pairing the SAMLPairing to use when getting the local keys
     * @return the decrypter
     */
    public static Decrypter getDecrypter(SAMLPairing pairing) {
        // Get the allowed whitelist or blacklist configuration.        
        Optional<WhitelistBlacklistConfiguration> allowedAlgorithms =
                pairing.getCustomization(WhitelistBlacklistConfiguration.class);

        // Pass the configured whitelisted and blacklisted algorithms to the
        // Decrypter explicitly; null when no configuration is present.
        Collection<String> allowedAlgos = allowedAlgorithms
                .map(x -> x.getWhitelistedAlgorithms())
                .orElse(null);
        // With no customization on the pairing, both lists are null.
        Collection<String> blockedAlgos = allowedAlgorithms
                .map(x -> x.getBlacklistedAlgorithms())
                .orElse(null);
        
        // There is no data-key resolver, so the data key can only come from an encrypted key that
        // the pairing's local private credentials decrypt.
        Decrypter decrypter =  new Decrypter(
                null,
                new CollectionKeyInfoCredentialResolver(pairing.getLocalPrivateCredentials()),
                ENCRYPTED_KEY_RESOLVER,
                allowedAlgos,
                blockedAlgos);
        // Each decrypted element becomes the root of a new DOM document instead of being placed
        // into the encrypted element's document.
        decrypter.setRootInNewDocument(true);
        return decrypter;
    }
}
