/*
 * Adds a digest-algorithm policy on top of OpenSAML's SAML signature profile checks. The
 * constructor supplies a predicate that decides which digest algorithm URIs are accepted.
 * validateReference lets the parent validate and return the signature's reference, reads that
 * reference's digest algorithm URI, and throws SignatureException when the predicate rejects it.
 */
package com.vallalor.opensaml.impl;

import com.google.common.base.Predicate;

import lombok.NonNull;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A customized SAML signature profile validator.
 * <p>
 * In particular, it performs algorithm whitelist/blacklist validation.
 * 
 * 
 */
class ExtendedSAMLSignatureProfileValidator extends SAMLSignatureProfileValidator {
    
    private static final Logger log = LoggerFactory.getLogger(ExtendedSAMLSignatureProfileValidator.class);
    
    /**
     * Returns true for digest algorithm URIs that are accepted.
     */
    private final Predicate<String> allowedAlgorithms;
    
    public ExtendedSAMLSignatureProfileValidator(@NonNull Predicate<String> allowedAlgorithms) {
        this.allowedAlgorithms = allowedAlgorithms;
    }

    @Override
    protected Reference validateReference(XMLSignature apacheSig) throws SignatureException {
        // The parent's reference checks run first, and the reference it returns is the one whose
        // digest is tested.
        Reference ref = super.validateReference(apacheSig);
        
        MessageDigestAlgorithm messageDigestAlgorithm;
        try {
            messageDigestAlgorithm = ref.getMessageDigestAlgorithm();
        } catch (XMLSecurityException e) {
            // The XML security library's checked exception is wrapped, so callers only have to
            // handle SignatureException.
            throw new SignatureException("Error during custom signature validation", e);
        }
        String algorithmURI = messageDigestAlgorithm.getAlgorithmURI();
        
        log.debug("Doing whitelist/blacklist validation of XML signature digest algorithm: {}", algorithmURI);
        // Only the digest algorithm URI is tested here. A rejected URI is logged at warn level and
        // aborts validation.
        if (!allowedAlgorithms.apply(algorithmURI)) {
            String msg = "XML signature failed digest algorithm whitelist/blacklist validation: " + algorithmURI;
            log.warn(msg);
            throw new SignatureException(msg);
        }
        
        return ref;
    }

}
