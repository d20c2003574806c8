/*
 * Wraps the QuareTec one-tap login SDK behind one busy flag that pre-login and login share, so only
 * one of them runs at a time. init configures the SDK, grants the privacy policy and sets a
 * timeout. preLogin and authorize take the flag, start the SDK call and pass it a shared callback
 * adapter. The adapter releases the flag, then turns a LoginResult into JSON with resultCode "OK",
 * or a failure into JSON holding the error code. Unlike the Telecom wrapper, the consumer is
 * called directly from the SDK callback, not posted to the main thread.
 */
package com.almetor.app;

import android.content.Context;

import androidx.core.util.Consumer;

import com.quaretec.LoginResult;
import com.quaretec.OperationCallback;
import com.quaretec.Quaretec;
import com.quaretec.QuaretecException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the QuareTec SDK; only one pre-login or login runs at a time.
 */
public final class CarrierQuaretecSdk {
    private static boolean busy;

    private CarrierQuaretecSdk() {}

    public static synchronized boolean busy() {
        return busy;
    }

    private static synchronized void begin() {
        // Throws instead of queuing, so callers should check busy() first.
        if (busy) throw new IllegalStateException("QuareTec SDK busy");
        busy = true;
    }

    private static synchronized void finish() {
        busy = false;
    }

    public static void init(Context context, String appId, String appKey) {
        Quaretec.init(context, appId, appKey);
        // Reports the policy as granted as soon as init runs.
        Quaretec.submitPolicyGrantResult(true);
        Quaretec.setTimeout(10_000L);
    }

    public static void clear() {}

    public static void preLogin(Consumer<JSONObject> callback) {
        begin();
        try {
            Quaretec.preLogin(callback(callback));
        } catch (RuntimeException | Error error) {
            // Releases the flag when the SDK throws synchronously, then rethrows.
            finish();
            throw error;
        }
    }

    public static void authorize(Consumer<JSONObject> callback) {
        begin();
        try {
            Quaretec.login(callback(callback));
        } catch (RuntimeException | Error error) {
            finish();
            throw error;
        }
    }

    private static OperationCallback<LoginResult> callback(Consumer<JSONObject> callback) {
        return new OperationCallback<LoginResult>() {
            @Override public void onComplete(LoginResult result) {
                // Released before the consumer runs, so it may start another call.
                finish();
                callback.accept(result == null ? failure("-1") : success(result));
            }

            @Override public void onFailure(QuaretecException exception) {
                finish();
                // A null exception maps to "-1", the same code as a null result.
                callback.accept(failure(exception == null ? "-1" : Integer.toString(exception.getCode())));
            }
        };
    }

    private static JSONObject success(LoginResult result) {
        JSONObject payload = new JSONObject();
        try {
            // A null field is left out, because put with a null value removes the key.
            payload.put("securityPhone", result.securityPhone);
            payload.put("opToken", result.opToken);
            payload.put("token", result.token);
            payload.put("operator", result.operator);
            payload.put("privacyUrl", result.privacyUrl);
            payload.put("privacyName", result.privacyName);
            payload.put("slogan", result.slogan);
            payload.put("resultCode", "OK");
            return payload;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject failure(String code) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("resultCode", code);
            return payload;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
