package com.ixdaro.tech.core.internal.security;

/**
 * An interface for an Encryption method.
 */
public interface IEncryption {

    /**
     * Provide the encrypted bytes of {@code input}.
     */
    byte[] encrypt(Object input);

}
