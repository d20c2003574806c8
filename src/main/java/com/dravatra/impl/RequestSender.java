/*
 * A thin wrapper over one SecureHttpClient built from timeout, url and key. Both request methods
 * delegate to postEncrypted with the same fixed true flags.
 */
package com.dravatra.impl;

import java.util.HashMap;

public final class RequestSender
{
    private SecureHttpClient engine;

    public <T> T request(String path, HashMap<String, Object> body, boolean noPrefix) throws Throwable {
        // No headers are sent here. requestFull passes its headers map through in the same
        // position.
        return engine.postEncrypted(path, null, body, true, true, noPrefix, true, SecureHttpClient.CONNECT_TIMEOUT, SecureHttpClient.READ_TIMEOUT);
    }

    public <T> T requestFull(String path, HashMap<String, String> headers, HashMap<String, Object> body, boolean noPrefix, String overridePrefix, int ttl, int connectTTL) throws Throwable {
        return (T) engine.postEncrypted(path, headers, body, true, true, noPrefix, true, connectTTL, ttl);
    }
    public RequestSender(int timeout, String url, String key) {
        this.engine = new SecureHttpClient(timeout, url, key);
    }
}
