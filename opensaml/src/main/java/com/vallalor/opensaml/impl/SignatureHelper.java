/*
 * Decides whether a SAML message from a pairing's remote entity carries a valid signature,
 * trusting only the signing certificates listed in that entity's metadata. The constructor builds
 * three things, fixed for the helper's lifetime: an explicit-key trust engine over those
 * certificates, a criteria set carrying the pairing's algorithm allow and deny lists, and a
 * profile validator limited by the same lists. hasValidSignature first tries a protocol-level
 * signature sent as Signature and SigAlg request parameters, rebuilding the signed octets from the
 * form or query string. Failing that, it checks the XML signature inside the message.
 */
package com.vallalor.opensaml.impl;

import com.google.common.base.Predicate;
import com.vallalor.opensaml.SAMLPairing;
import com.vallalor.opensaml.util.SAMLUtils;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import net.shibboleth.utilities.java.support.net.URISupport;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialResolver;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.credential.impl.CollectionCredentialResolver;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.WhitelistBlacklistConfiguration;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.impl.BasicSignatureValidationParametersResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine;
import org.opensaml.xmlsec.signature.support.SignatureValidationParametersCriterion;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignatureHelper {
    private static final Logger log = LoggerFactory.getLogger(SignatureHelper.class);
    
    /*
     * Helper class that exposes the protected methods for creating "standard" configurations.
     */
    private static class ValidationParametersHelper
    extends BasicSignatureValidationParametersResolver {
        
        /**
         * Puts the trust engine into a SignatureValidationParameters object and lets the inherited
         * resolver fill in allowed and blocked algorithms from the configurations. It then adds
         * those parameters to the criteria that the trust engine receives at validation time.
         */
        CriteriaSet buildCriteriaSet(SignatureTrustEngine signatureTrustEngine, List<WhitelistBlacklistConfiguration> wbcs) {
            CriteriaSet criteria = new CriteriaSet();
            SignatureValidationParameters params = new SignatureValidationParameters();
            params.setSignatureTrustEngine(signatureTrustEngine);
            resolveAndPopulateWhiteAndBlacklists(params, criteria, wbcs);
            criteria.add(new SignatureValidationParametersCriterion(params));
            return criteria;
        }
        
        /**
         * Passes no criteria, so the predicate is derived from the configuration list alone.
         */
        Predicate<String> buildAlgorithmPredicate(List<WhitelistBlacklistConfiguration> wbcs) {
            return resolveWhitelistBlacklistPredicate(null, wbcs);
        }
    }
    
    private static final ValidationParametersHelper HELPER = new ValidationParametersHelper();
    
    /** The SignatureTrustEngine derived from the remote entity's {@link KeyDescriptor KeyDescriptors}. */
    private final SignatureTrustEngine trustEngine;
    
    /** Criteria for use with the {@link SignatureTrustEngine}. */
    private final CriteriaSet trustBasisCriteria;
    
    /**
     * Used to guard against signatures that are not compliant with how the SAML spec says they should be. 
     */
    private final SAMLSignatureProfileValidator signatureProfileValidator;
    
    public SignatureHelper(@NonNull SAMLPairing pairing) {
        // The trust engine is built first because the criteria set embeds it. Both the criteria
        // and the profile validator are constrained by the same algorithm configurations.
        this.trustEngine = makeTrustEngine(pairing);
        List<WhitelistBlacklistConfiguration> allowedAlgorithms = pairing.getCustomizations(WhitelistBlacklistConfiguration.class);
        this.trustBasisCriteria = HELPER.buildCriteriaSet(trustEngine, allowedAlgorithms);
        this.signatureProfileValidator = new ExtendedSAMLSignatureProfileValidator(HELPER.buildAlgorithmPredicate(allowedAlgorithms));
    }
    
    /**
     * A valid protocol-level signature is enough on its own. Otherwise a signable message is
     * checked for an XML signature, and anything else returns false. Protocol-level problems yield
     * false, whereas a present but invalid XML signature throws.
     */
    public boolean hasValidSignature(@Nullable HttpServletRequest request, XMLObject xml) {
        if (hasValidProtocolLevelSignature(request)) {
            return true;
        }
        
        if (xml instanceof SignableXMLObject) {
            return hasValidSignature((SignableXMLObject) xml);
        }
        
        return false;
    }
    
    private boolean hasValidProtocolLevelSignature(HttpServletRequest request) {
        if (request == null) return false;
        
        String signature = request.getParameter("Signature");
        String sigAlg = request.getParameter("SigAlg");
        
        if (signature == null) {
            log.debug("Protocol-level signature not present");
            return false;
        }
        // A Signature without SigAlg cannot be verified, so it is treated as a malformed request
        // rather than an unsigned one.
        if (sigAlg == null) {
            throw new RuntimeException("SigAlg parameter is required when Signature is present");
        }
        
        byte[] signatureBytes = SAMLUtils.base64Decode(signature);
        byte[] contentBytes = getProtocolSignedContent(request);
        
        try {
            // Any rejection or exception here returns false, so the caller goes on to look for an
            // XML signature.
            if (!trustEngine.validate(signatureBytes, contentBytes, sigAlg, trustBasisCriteria, null)) {
                log.warn("Protocol-level signature validation failed");
                return false;
            }
        } catch (Exception e) {
            log.warn("Error validating protocol-level signature", e);
            return false;
        }
        
        log.debug("Protocol-level signature is valid");
        return true;
    }
    
    /**
     * Rebuilds the signed octets. For POST, the message is base64-decoded and written as
     * SAMLRequest=<xml>, followed by &RelayState= and &SigAlg= with the values as the container
     * returns them; SAMLRequest wins if both message parameters exist. For GET, the raw, still
     * URL-encoded segments are copied in a fixed order: ?SigAlg=a&SAMLRequest=b&RelayState=c
     * becomes SAMLRequest=b&RelayState=c&SigAlg=a. Returns null when neither message parameter is
     * present.
     */
    private static byte[] getProtocolSignedContent(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        if ("POST".equals(request.getMethod())) {
            if (request.getParameter("SAMLRequest") != null) {
                String samlMsg = new String(SAMLUtils.base64Decode(request.getParameter("SAMLRequest")), StandardCharsets.UTF_8);
                builder.append("SAMLRequest=" + samlMsg);
            } else if (request.getParameter("SAMLResponse") != null) {
                String samlMsg = new String(SAMLUtils.base64Decode(request.getParameter("SAMLResponse")), StandardCharsets.UTF_8);
                builder.append("SAMLResponse=" + samlMsg);
            } else {
                return null;
            }
            
            if (request.getParameter("RelayState") != null) {
                builder.append("&RelayState=" + request.getParameter("RelayState"));
            }
            builder.append("&SigAlg=" + request.getParameter("SigAlg"));
        } else if (request.getMethod().equals("GET")) {
            // Short-circuit evaluation means SAMLResponse is tried only when SAMLRequest is
            // absent, so at most one message parameter is used.
            if (!appendRawQueryStringParameter(builder, request, "SAMLRequest")
                    && !appendRawQueryStringParameter(builder, request, "SAMLResponse")) {
                return null;
            }
            appendRawQueryStringParameter(builder, request, "RelayState");
            appendRawQueryStringParameter(builder, request, "SigAlg");
        } else {
            throw new RuntimeException("Unsupported request method " + request.getMethod());
        }
        
        String canonicalizedSignedContent = builder.toString();
        log.debug("Canonicalized signed content: {}", canonicalizedSignedContent);
        return canonicalizedSignedContent.getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Appends the raw name=value segment, prefixing & only when something has already been
     * written, so the first segment has no leading separator. Returns false and leaves the builder
     * unchanged when the parameter is absent.
     */
    private static boolean appendRawQueryStringParameter(StringBuilder builder, HttpServletRequest request, String paramName) {
        String rawParam = URISupport.getRawQueryStringParameter(request.getQueryString(), paramName);
        if (rawParam == null) {
            return false;
        }
        
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(rawParam);
        return true;
    }
    
    /**
     * Only keys whose use is signing or unspecified become credentials. Each X509Certificate
     * element under a kept KeyDescriptor yields its own credential, tagged with the remote entity
     * ID and the descriptor's use. An unparsable certificate aborts construction.
     */
    private static SignatureTrustEngine makeTrustEngine(SAMLPairing pairing) {
        List<Credential> credentials = new ArrayList<>(1);
        for (KeyDescriptor keyDescriptor : pairing.getRemoteRoleDescriptor().getKeyDescriptors()) {
            if (keyDescriptor.getUse() != UsageType.SIGNING && keyDescriptor.getUse() != UsageType.UNSPECIFIED) {
                continue;
            }
            
            for (X509Data x509Data : keyDescriptor.getKeyInfo().getX509Datas()) {
                for (X509Certificate openSAMLCertificate : x509Data.getX509Certificates()) {
                    java.security.cert.X509Certificate javaCertificate;
                    try {
                        javaCertificate = KeyInfoSupport.getCertificate(openSAMLCertificate);
                    } catch (CertificateException e) {
                        throw new RuntimeException("Unable to parse data in X509Certificate element", e);
                    }
                    BasicX509Credential credential = CredentialSupport.getSimpleCredential(javaCertificate, null);
                    credential.setUsageType(keyDescriptor.getUse());
                    credential.setEntityId(pairing.getRemoteEntityId());
                    credentials.add(credential);
                }
            }
        }
        
        CredentialResolver resolver = new CollectionCredentialResolver(credentials);
        // The explicit-key engine checks signatures against the metadata credentials collected
        // above. The inline resolver lets it read keys carried in a signature's own KeyInfo.
        return new ExplicitKeySignatureTrustEngine(resolver,DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver());
    }
    
    /**
     * A profile violation is rethrown as a RuntimeException naming the message type, so the caller
     * sees an exception rather than false.
     */
    private void validateSignatureProfile(SignableXMLObject signable) {
        try {
            signatureProfileValidator.validate(signable.getSignature());
        } catch (SignatureException e) {
            throw new RuntimeException(signable.getClass().getSimpleName() + ": Signature is not valid according to " + signatureProfileValidator.getClass().getSimpleName(), e);
        }
    }
    
    /**
     * An unsigned object returns false, leaving the caller to decide whether a signature was
     * required. A present signature must pass the profile check and then the trust engine, and any
     * failure throws. The profile check runs first, so a non-compliant signature is rejected
     * before the trust engine sees it.
     */
    boolean hasValidSignature(SignableXMLObject signable) {
        if (!signable.isSigned()) {
            return false;
        }
        
        validateSignatureProfile(signable);
        
        try {
            if (!trustEngine.validate(signable.getSignature(), trustBasisCriteria)) {
                throw new RuntimeException(signable.getClass().getSimpleName() + ": Signature failed validation");
            }
            return true;
        } catch (org.opensaml.security.SecurityException e) {
            throw new RuntimeException(signable.getClass().getSimpleName() + ": error validating Signature", e);
        }
    }
    
    /**
     * These accessors expose the same engine, criteria and profile validator, so other code can
     * validate against the identical trust basis.
     */
    public SignatureTrustEngine getTrustEngine() {
        return trustEngine;
    }
    
    public CriteriaSet getTrustBasisCriteria() {
        return trustBasisCriteria;
    }
    
    public SAMLSignatureProfileValidator getSignatureProfileValidator() {
        return signatureProfileValidator;
    }
}
