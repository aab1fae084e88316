/*
 * Static helpers that turn a Base64 X.509 key into an RSA public key, encrypt bytes with RSA or
 * AES into Base64 text, and check SHA256withRSA signatures. A caller parses the key once with
 * parseRSAPublicKey and passes the result to encryptRSA or verifyRSA. A missing algorithm is
 * rethrown as an unchecked RuntimeException, while key and cipher failures stay checked.
 */
package com.ixdaro.lic.licensing.private_.impl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public interface EncryptUtils {

    static final String        RSA   = "RSA";
    static final String        AES   = "AES";

    static RSAPublicKey        parseRSAPublicKey(String base64key) throws InvalidKeySpecException {
        try {
            final KeyFactory kf = KeyFactory.getInstance(RSA);
            // Malformed Base64 throws IllegalArgumentException here; bytes that are not an X.509
            // key fail in generatePublic with InvalidKeySpecException.
            final byte[] keybytes = Base64.getDecoder().decode(base64key.getBytes());
            return (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(keybytes));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    static String              encryptRSA(byte[] payload2encrypt, RSAPublicKey pub)
            throws GeneralSecurityException {
        try {
            // The transformation gives only the algorithm name, so mode and padding come from the
            // provider's defaults.
            final Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            // RSA encrypts one block, so the payload must fit the key size less padding or doFinal
            // throws; the ciphertext is Base64 encoded so it travels as text.
            return new String(Base64.getEncoder().encode(cipher.doFinal(payload2encrypt)));
        } catch (final NoSuchAlgorithmException e) {
            // We should never be here
            throw new RuntimeException(e);
        }
    }

    static String encryptAES(final byte[] bytes, final SecretKey secretKey)
            throws GeneralSecurityException {
        try {
            final Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return new String(Base64.getEncoder().encode(cipher.doFinal(bytes)));
        } catch (final NoSuchAlgorithmException e) {
            // We should never be here
            throw new RuntimeException(e);
        }
    }

    static boolean verifyRSA(byte[] payload, RSAPublicKey pub, byte[] signature)
            throws GeneralSecurityException {

        try {
            final Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pub);
            s.update(payload);
            // The signature argument holds Base64 text bytes, decoded here before checking; a
            // mismatch returns false, while malformed Base64 throws IllegalArgumentException.
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
