/*
 * RSA encryption with PKCS#1 v1.5 padding under the public key given by a modulus and exponent.
 */
package com.dravatra.impl;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

final class KeyCipher {
    /** The block size follows from the modulus, so keySize is not kept. */
    KeyCipher(int keySize) {
    }

    byte[] encrypt(byte[] data, BigInteger modulus, BigInteger exponent) throws Throwable {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
        return cipher.doFinal(data);
    }
}
