/*
 * Plain JSON posts to the SDK's back end, whose address is the app's com.quaretec.SERVER setting.
 */
package com.dravatra.impl;

import java.util.HashMap;

public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** One server serves every kind of request, so the kind does not change the address. */
    public String getServerUrl(int kind) {
        return SdkManager.getServerUrl();
    }

    public Object post(HashMap<String, Object> body, String url, HashMap<String, String> headers) {
        try {
            return new SecureHttpClient().postJson(url, headers, body);
        } catch (Throwable error) {
            ErrorReporter.getInstance().report(error);
            return null;
        }
    }
}
