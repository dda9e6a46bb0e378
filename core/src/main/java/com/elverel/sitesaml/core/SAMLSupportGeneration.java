/*
 * Adds legacy-mode flags and minimum key sizes to the algorithm blacklists, with default methods
 * that reject a certificate or public key falling short of these settings.
 * checkCertificateAndPublicKey tests the signature OID first and only then passes the
 * certificate's key to checkPublicKey, so a blacklisted signature is reported even when the key
 * would pass.
 */
package com.elverel.sitesaml.core;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

public interface SAMLSupportGeneration extends SAMLSupportAlgorithmConfiguration
{
	boolean isUsingLegacyEndpoints();

    boolean isUsingLegacyEntityId();

    int getMinimumRSAKeyLength();

    int getMinimumECCKeyLength();

    default void checkCertificateAndPublicKey(X509Certificate cert) throws CertificateException, KeyException
    {
        if (getBlacklistedCertificateSignatureOIDs().contains(cert.getSigAlgOID()))
            throw new CertificateException("X509 certificate is signed using blacklisted algorithm "
                    + cert.getSigAlgOID()
                    + " ("
                    + cert.getSigAlgName()
                    + ")");

        checkPublicKey(cert.getPublicKey());
    }

    default void checkPublicKey(PublicKey publicKey) throws KeyException
    {
        if (publicKey instanceof RSAKey) {
            // The size is the modulus bit length: a 1024-bit key gives 1024, which fails a minimum
            // of 2048 but passes a minimum of 0.
            int rsaKeyLength = ((RSAKey) publicKey).getModulus().bitLength();
            if (rsaKeyLength < getMinimumRSAKeyLength())
                throw new KeyException("RSA key has insufficient length: " + rsaKeyLength);
        } else if (publicKey instanceof ECKey) {
            ECKey key = (ECKey) publicKey;
            // EC keys are measured by the curve's field size in bits; keys that are neither RSA
            // nor EC skip both branches and are accepted unchecked.
            int ellipticCurveSize = key.getParams().getCurve().getField().getFieldSize();
            if (ellipticCurveSize < getMinimumECCKeyLength())
                throw new KeyException("ECDSA key has has insufficient curve size: " + ellipticCurveSize);
        }
    }
}
