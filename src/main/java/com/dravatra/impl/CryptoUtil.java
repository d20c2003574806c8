/*
 * The envelope's symmetric half: the body is AES-encrypted with the request's 16-byte nonce as key,
 * and the reply decrypted with it. sign is the hex MD5 of a text.
 */
package com.dravatra.impl;

import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CryptoUtil {
    private CryptoUtil() {}

    static String urlEncode(String text, String charset) throws Throwable {
        return URLEncoder.encode(text, charset);
    }

    private static byte[] aes(int mode, byte[] nonce, byte[] data) throws Throwable {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(nonce, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] encrypt(byte[] nonce, byte[] body) throws Throwable {
        return aes(Cipher.ENCRYPT_MODE, nonce, body);
    }

    static byte[] decrypt(byte[] nonce, byte[] data) throws Throwable {
        return aes(Cipher.DECRYPT_MODE, nonce, data);
    }

    static String sign(String text) throws Throwable {
        return md5(text.getBytes("utf-8"));
    }

    static String md5(byte[] data) throws Throwable {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
