/*
 * The app's config from the back end, and the two requests made with it: pre-login (masked
 * number and access code) and the access code that login turns into a token.
 */
package com.dravatra.impl;

import java.util.HashMap;

public class CcInfo {
    String ccToken;
    String ccKey;
    String ccSecret;

    void fetchCc(Callback<LoginData> callback) {
        fetch("api/preLogin", callback);
    }

    void fetchToken(Callback<LoginData> callback) {
        fetch("api/accessCode", callback);
    }

    private void fetch(String path, Callback<LoginData> callback) {
        HashMap<String, Object> res;
        try {
            HashMap<String, Object> body = new HashMap<String, Object>();
            body.put("ccToken", ccToken);
            res = CcService.getInstance().request(path, body);
        } catch (Throwable error) {
            callback.onFailure(new ImplException(ErrorCode.INNER_OTHER_EXCEPTION_ERR.getCode(), String.valueOf(error.getMessage())));
            return;
        }
        callback.onSuccess(new LoginData(res));
    }
}
