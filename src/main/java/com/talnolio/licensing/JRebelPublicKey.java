package com.talnolio.licensing;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * Stand-in: the maker's public key for this product cannot be had. This is an RSA public key whose
 * private half is thrown away at once, so no signature ever verifies against it and every license
 * is refused.
 */
public class JRebelPublicKey {

    private static final PublicKey KEY = generate();

    public static PublicKey getPublicKey() {
        return KEY;
    }

    static PublicKey generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair().getPublic();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
