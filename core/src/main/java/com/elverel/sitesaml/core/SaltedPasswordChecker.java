/*
 * Each instance draws a 16-byte salt once, keeps only the digest of the password combined with
 * that salt, and checks later candidates by recomputing the same digest. Both arrays are instance
 * fields, so they are carried through serialization and a deserialized checker still accepts the
 * original password.
 */
package com.elverel.sitesaml.core;

import com.elverel.sitesaml.core.util.CryptoUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.Assert;

/**
 * Checks passwords against a SHA-256 hash of the password combined with a
 * random per-instance salt.
 */
public abstract class SaltedPasswordChecker implements Serializable
{
    private static final long serialVersionUID = -3337912854824349529L;
    private static final SecureRandom numberGenerator = CryptoUtils.SECURE_RANDOM;

    private final byte[] m_salt = new byte[16];
    private final byte[] m_hash;

    public SaltedPasswordChecker(final String password)
    {
        // The salt must be filled before calculateHash runs, because the hash reads m_salt.
        SaltedPasswordChecker.numberGenerator.nextBytes(m_salt);
        m_hash = calculateHash(password);
    }
    
    public boolean isValidPassword(final String password)
    {
    	Assert.notNull(password, "Password cannot be null");
    	
        return Arrays.equals(m_hash, calculateHash(password));
    }

    private byte[] calculateHash(final String password)
    {
        final MessageDigest digest = DigestUtils.getSha256Digest();
        // Password bytes go in before the salt, so the stored value is SHA-256 of the UTF-8
        // password followed by the salt; a null password here raises a NullPointerException.
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        digest.update(m_salt);
        return digest.digest();
    }
}
