package com.talnolio.licensing;

import java.security.PublicKey;

/**
 * Stand-in: the maker's public key for this product cannot be had. This is an RSA public key whose
 * private half is thrown away at once (see JRebelPublicKey), so every license is refused.
 */
public class XRebelPublicKey {

    private static final PublicKey KEY = JRebelPublicKey.generate();

    public static PublicKey getPublicKey() {
        return KEY;
    }
}
