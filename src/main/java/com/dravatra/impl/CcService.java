/*
 * Talks to the SDK's back end through the encrypted envelope: the app's config (ccToken, ccKey,
 * ccSecret), kept until refresh, and the operator's answer to an access code. buildToken makes
 * the token the app hands its own server.
 */
package com.dravatra.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;

public class CcService {
    /** The public half of the back end's RSA key; the envelope's nonce is encrypted with it. */
    private static final String MODULUS = "9c5118da7f1c7602d4d6982f343c7eb0f371f8530d77fe2fa7178b2b6a36b2193bfd79d136148fbdd6205e00b72ce10364b4288c3995d2811cc7ad9a97f0d08068524e04862f52bdfc5733795358d5f1bea7ecec0c8d9f763317446c25cdffba41db5e15fea2e2443a8c63880e8c5f8a8a0cc9121b7653bf31c24a92d56f9bd5";
    private static final String EXPONENT = "10001";
    private static final CcService INSTANCE = new CcService();

    private final RequestSender sender = new RequestSender(1024, MODULUS, EXPONENT);
    private HashMap<String, Object> config;

    public static CcService getInstance() {
        return INSTANCE;
    }

    /** True unless the process is known to be another than the app's own. */
    public static boolean isMainProcess() {
        Context context = SdkManager.getAppContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) return context.getPackageName().equals(process.processName);
        }
        return true;
    }

    <T> T request(String path, HashMap<String, Object> body) throws Throwable {
        return sender.request(HttpClient.getInstance().getServerUrl(1) + path, body, false);
    }

    public synchronized boolean loadCcInfo(CcInfo info) {
        try {
            if (config == null) {
                config = request("api/config", new HashMap<String, Object>());
            }
            info.ccToken = (String) config.get("ccToken");
            info.ccKey = (String) config.get("ccKey");
            info.ccSecret = (String) config.get("ccSecret");
            return info.ccToken != null;
        } catch (Throwable error) {
            ErrorReporter.getInstance().report(error);
            return false;
        }
    }

    public synchronized void refresh() {
        config = null;
    }

    public String requestToken(String accessCode, String serialId) throws Throwable {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("accessCode", accessCode);
        body.put("serialId", serialId);
        return String.valueOf((Object) request("api/token", body));
    }

    /** ccKey.payload.signature, the payload Base64 JSON and the signature over it and ccSecret. */
    public String buildToken(LoginData data, String serialId, String accessCode, String ccRet, String ccKey, String ccSecret) {
        try {
            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("accessCode", accessCode);
            payload.put("ccRet", ccRet);
            payload.put("serialId", serialId);
            payload.put("traceId", data.getTraceId());
            String text = Base64.encodeToString(JsonUtil.toJson(payload).getBytes("utf-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            return ccKey + "." + text + "." + CryptoUtil.sign(text + ccSecret);
        } catch (Throwable error) {
            ErrorReporter.getInstance().report(error);
            return null;
        }
    }
}
