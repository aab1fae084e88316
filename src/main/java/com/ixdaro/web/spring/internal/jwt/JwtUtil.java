package com.ixdaro.web.spring.internal.jwt;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Utility class to generate RSA key pairs in PKCS#8 format.
 */
public class JwtUtil {

	/** Default RSA keysize. */
	private static final int DEFAULT_KEY_SIZE = 3072;

	/** Private constructor */
	private JwtUtil() {}

	/**
	 * Generates a RSA Key Pair with default key size (3072).
	 *
	 * @return the generated key pair
	 */
	public static KeyPair generateRsaKeyPair() {
		// 3072 bits is the size used when no size is given.
		return generateRsaKeyPair(DEFAULT_KEY_SIZE);
	}

	/**
	 * Generates a RSA Key Pair with given key size.
	 *
	 * @param keySize the key size
	 * @return the generated key pair
	 */
	public static KeyPair generateRsaKeyPair(int keySize) {
		try {
			final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// Requesting a named algorithm from a named provider fails on runtimes that lack that
			// provider; that case is rethrown as unsupported.
			final SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			keyGen.initialize(keySize, random);
			return keyGen.generateKeyPair();
		} catch (NoSuchProviderException | NoSuchAlgorithmException | RuntimeException e) {
			throw new UnsupportedOperationException("Could not generate key pair", e);
		}
	}

	/**
	 * Parses a RSA public key.
	 * <p>
	 * The key content should be the Base64 binary copied from the PEM files.
	 *
	 * @param base64Key the Base64 binary from the PEM file
	 * @return the public key
	 */
	public static RSAPublicKey parseRsaPublicKey(String base64Key) {
		try {
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			// Expects only the Base64 body of the key: PEM header and footer lines must be
			// removed, and line breaks make the basic decoder fail.
			final byte[] encodedKey = Base64.getDecoder().decode(base64Key.getBytes());
			// X.509 SubjectPublicKeyInfo encoding is required; other public key formats raise
			// InvalidKeySpecException.
			return (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
			throw new UnsupportedOperationException("Could not create public key", e);
		}
	}

	/**
	 * Parses a RSA private key.
	 * <p>
	 * The key content should be the Base64 binary copied from the PEM files.
	 *
	 * @param base64Key the Base64 binary from the PEM file
	 * @return the private key
	 */
	public static RSAPrivateKey parseRsaPrivateKey(String base64Key) {
		try {
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			final byte[] encodedKey = Base64.getDecoder().decode(base64Key.getBytes());
			// Only PKCS#8 encoding is accepted; a traditional PKCS#1 RSA key body fails here.
			return (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
			throw new UnsupportedOperationException("Could not create private key", e);
		}
	}

	/**
	 * Returns a Base64 representation of the given key.
	 *
	 * @param key the key to represent
	 * @return the Base64 key
	 */
	public static String base64Encode(Key key) {
		// Uses the platform default charset; Base64 output is ASCII, so the result does not depend
		// on it.
		return new String(Base64.getEncoder().encode(key.getEncoded()));
	}

	/**
	 * Generate a RSA key pair using the first arg as key size
	 * @param args args
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			throw new IllegalArgumentException("Please specify the key size in bits");
		}

		// A non-numeric argument throws NumberFormatException before any key is generated.
		final int keySize = Integer.parseInt(args[0]);
		System.out.println("Generating RSA key pair: " + keySize + " bits");
		final KeyPair keyPair = generateRsaKeyPair(keySize);

		dump(keyPair);
	}

	private static void dump(KeyPair keyPair) {
		StringBuilder b = new StringBuilder();
		b
			.append("public key (in Base64): ")
			.append(JwtUtil.base64Encode(keyPair.getPublic()));
		b.append(System.lineSeparator());
		b
			.append("private key (in Base64): ")
			.append(JwtUtil.base64Encode(keyPair.getPrivate()));
		System.out.println(b);
	}
}
