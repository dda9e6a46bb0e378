/*
 * Creates RSA key pairs and self-signed X.509 certificates and converts keys and certificates to
 * and from PEM text, all on top of the Bouncy Castle FIPS provider. Loading the class registers
 * that provider, stores its default SecureRandom in SECURE_RANDOM and prepares the extension
 * helper, and every method depends on those static steps having succeeded. A typical path
 * generates a key pair, wraps it in a self-signed certificate and writes both as PEM, which the
 * read methods turn back into objects. Null or empty input to the PEM methods yields null rather
 * than an error.
 */
package com.elverel.sitesaml.core.util;

import com.elverel.sitesaml.shared.model.SiteSAMLException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;

/**
 * Crypto-related utilities
 */
public class CryptoUtils {

    /**
     * Exception thrown when a key or certificate operation fails
     */
    public final static class CryptoException extends SiteSAMLException {
        private static final long serialVersionUID = 6298446291165356499L;

        public CryptoException(final String message) {
            super(message);
        }

        public CryptoException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /** Organizational unit used for internal self-signed certs. */
    private static final String OU = CryptoUtils.class.getName();

    private static final String KEY_PAIR_ALGORITHM = "RSA";
    /** We always use the SHA-256 signature, so we coded this in the SIG_ALGO string */
    private static final String SIG_ALGO = "SHA256WITHRSA";

    /**
     * Not final because it is assigned inside the try of the first static block. If that
     * assignment fails, the class fails to initialize and none of its methods can be used.
     */
    private static X509ExtensionUtils X509_EXTENSION_UTILS;
    private static final JcaX509CertificateConverter X509_CERTIFICATE_CONVERTER = new JcaX509CertificateConverter();
    private static final JcaPEMKeyConverter PEM_KEY_CONVERTER = new JcaPEMKeyConverter();

    static {
        try {
            X509_EXTENSION_UTILS = new JcaX509ExtensionUtils();
        } catch (NoSuchAlgorithmException e) {
            // CryptoException is unchecked, so throwing it from a static initializer surfaces as
            // ExceptionInInitializerError on first use of the class.
            throw new CryptoException("Unable to initialize", e);
        }
    }

    static {
        BouncyCastleFipsProvider provider = new BouncyCastleFipsProvider();
        // Adds the provider at the end of the JCA preference list and does nothing if a provider
        // of the same name is already installed. generateKeyPair names the provider explicitly, so
        // it does not depend on that position.
        Security.addProvider(provider);

        // SECURE_RANDOM is declared at the bottom without an initializer, so this assignment is
        // kept. Giving that declaration an initializer would overwrite this value once this block
        // has run.
        SECURE_RANDOM = provider.getDefaultSecureRandom();
    }
    /**
     * Generates a <code>KeyPair</code> for signing or encryption
     * @return a <code>KeyPair</code>
     */
    public static KeyPair generateKeyPair() {
        try {
            final KeyPairGenerator kpGen = KeyPairGenerator.getInstance(KEY_PAIR_ALGORITHM, BouncyCastleFipsProvider.PROVIDER_NAME);
            kpGen.initialize(4096, SECURE_RANDOM);
            return kpGen.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new CryptoException("Error generating key pair", e);
        }
    }

    /**
     * Generates a self-signed certificate, using the given key pair, which is valid for 10 years
     * @param pair a KeyPair
     * @param commonName the common name of the certificate
     * @return an X509Certificate
     */
    public static X509Certificate generateSelfSignedCertificate(final KeyPair pair, final String commonName) throws InvalidKeyException {

        // Backdating the start by one day makes the certificate already valid for a checker whose
        // clock runs up to a day behind. The end falls ten years after the moment of creation.
        final Date notBefore = new DateTime().minusDays(1).toDate();
        final Date notAfter = new DateTime().plusYears(10).toDate();

        // The serial number is the creation time in milliseconds, so serials grow with creation
        // time.
        final BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

        // Subject and issuer are the same name, with OU set to this class's name and CN to
        // commonName. Together with signing by the pair's own key, this makes the certificate
        // self-signed.
        final X500Name selfSignedDN = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.OU, OU).addRDN(BCStyle.CN, commonName).build();

        final X509v3CertificateBuilder generator = new JcaX509v3CertificateBuilder(selfSignedDN, serial, notBefore, notAfter, selfSignedDN, pair.getPublic());

        try {
            // Marks the certificate as a non-CA end entity. The flag is critical, so a verifier
            // that does not understand the extension must reject the certificate.
            generator.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

            // Re-parses the encoded public key as SubjectPublicKeyInfo. The subject and authority
            // key identifiers are both derived from this same key, so they carry the same
            // identifier, as a self-signed certificate should.
            final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(pair.getPublic().getEncoded()));
            final SubjectKeyIdentifier ski = X509_EXTENSION_UTILS.createSubjectKeyIdentifier(publicKeyInfo);
            generator.addExtension(Extension.subjectKeyIdentifier, false, ski);

            final AuthorityKeyIdentifier aki = X509_EXTENSION_UTILS.createAuthorityKeyIdentifier(publicKeyInfo);
            generator.addExtension(Extension.authorityKeyIdentifier, false, aki);

            // Signs with the pair's private key using SHA-256 with RSA, so the pair must hold an
            // RSA key such as one from generateKeyPair.
            final ContentSigner signer = new JcaContentSignerBuilder(SIG_ALGO).build(pair.getPrivate());

            final X509CertificateHolder certHolder = generator.build(signer);

            return X509_CERTIFICATE_CONVERTER.getCertificate(certHolder);
        } catch (CertificateException | IOException | OperatorCreationException e) {
            throw new CryptoException("Error generating certificate", e);
        }
    }

    /**
     * Creates an <code>X509Certificate</code> from a string in PEM format
     *
     * @param pem a String
     * @return an <code>X509Certificate</code>
     */
    public static X509Certificate readCertificateFromPem(final String pem) {

        if (pem == null || pem.isEmpty()) return null;

        try (PEMParser pemReader = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is read. If it is not a certificate, for example a key
            // block, the cast fails and is reported as a CryptoException.
            final X509CertificateHolder certHolder = (X509CertificateHolder) pemReader.readObject();
            return X509_CERTIFICATE_CONVERTER.getCertificate(certHolder);
        } catch (IOException | ClassCastException | CertificateException e) {
            throw new CryptoException("Error unmarshalling certificate", e);
        }
    }

    /**
     * Transforms a string in PEM format into a <code>KeyPair</code>.
     */
    public static KeyPair readKeyPairFromPem(final String pem) {
        if (pem == null || pem.isEmpty()) return null;

        try (PEMParser pemReader = new PEMParser(new StringReader(pem))) {
            // Expects an unencrypted key pair block. A password-protected key or a standalone
            // public key parses to another type, and the failed cast is reported as a
            // CryptoException.
            final PEMKeyPair pemKeyPair = (PEMKeyPair)pemReader.readObject();
            return PEM_KEY_CONVERTER.getKeyPair(pemKeyPair);
        } catch (IOException | ClassCastException e) {
            throw new CryptoException("Error unmarshalling certificate", e);
        }
    }

    /**
     * Transforms the given certificate or key into a String in PEM format
     * @param certOrKey a java.security.cert.Certificate or java.security.KeyPair
     * @return a String in PEM format
     */
    public static String toPem(final Object certOrKey) {
        if (certOrKey == null) return null;

        final StringWriter certWriter = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(certWriter)) {
            pemWriter.writeObject(certOrKey);
            // JcaPEMWriter buffers its output, so it must be flushed before the StringWriter is
            // read. Reading first could return incomplete or empty text, because the writer is
            // only closed after the return value is computed.
            pemWriter.flush();
            return certWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException("Error marshalling certificate/key", e);
        }
    }

    public static SecureRandom SECURE_RANDOM;
}
