/*
 * RSA encryption with PKCS#1 v1.5 type-2 padding for a key of keySize bits.
 */
package com.dravatra.impl;

import java.math.BigInteger;
import java.security.SecureRandom;

final class KeyCipher {
    private final int blockLength;
    private final SecureRandom random = new SecureRandom();

    KeyCipher(int keySize) {
        this.blockLength = keySize / 8;
    }

    byte[] encrypt(byte[] data, BigInteger modulus, BigInteger exponent) {
        // 00 02, non-zero random padding, 00, then the data.
        byte[] block = new byte[blockLength];
        block[1] = 2;
        for (int i = 2; i < blockLength - data.length - 1; i++) {
            do {
                block[i] = (byte) random.nextInt(256);
            } while (block[i] == 0);
        }
        System.arraycopy(data, 0, block, blockLength - data.length, data.length);
        byte[] value = new BigInteger(1, block).modPow(exponent, modulus).toByteArray();
        byte[] out = new byte[blockLength];
        int skip = Math.max(0, value.length - blockLength);
        System.arraycopy(value, skip, out, blockLength - (value.length - skip), value.length - skip);
        return out;
    }
}
