/*
 * A thin wrapper over one SecureHttpClient built from the key size and the RSA modulus and
 * exponent. Both request methods delegate to postEncrypted with the same fixed true flags.
 */
package com.dravatra.impl;

import java.util.HashMap;

public final class RequestSender
{
    private SecureHttpClient engine;

    public <T> T request(String path, HashMap<String, Object> body, boolean needGzipBody) throws Throwable {
        // No headers are sent here. requestFull passes its headers map through in the same
        // position.
        return engine.postEncrypted(path, null, body, true, true, needGzipBody, true, SecureHttpClient.CONNECT_TIMEOUT, SecureHttpClient.READ_TIMEOUT);
    }

    public <T> T requestFull(String path, HashMap<String, String> headers, HashMap<String, Object> body, boolean needGzipBody, String overridePrefix, int readTimeout, int connectTimeout) throws Throwable {
        return engine.postEncrypted(path, headers, body, true, true, needGzipBody, true, connectTimeout, readTimeout);
    }
    public RequestSender(int keySize, String modulusHex, String exponentHex) {
        this.engine = new SecureHttpClient(keySize, modulusHex, exponentHex);
    }
}
