/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here). It asks no
 * server: the operator comes from the SIM's operator code, mobile data from ConnectivityManager and
 * the masked number from the device's line number; access codes are made up at random.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.com.chinatelecom.account.sdk.inter.ResultListener;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import java.util.UUID;

public final class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private static final String REFUSED = "{\"result\":80800,\"msg\":\"no China Telecom line number\"}";

    private Context context;
    /** The auth page opened last: the privacy webview takes its layout from it. */
    private AuthPageConfig page;

    private CtAuth() {}

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    /** appId and appKey would name the app to Telecom's server, which the stand-in does not ask. */
    public void init(Context context, String appId, String appKey, boolean log) {
        this.context = context.getApplicationContext();
    }

    public boolean isMobileDataEnabled() {
        if (context == null) return false;
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

    /** "CT", "CU" or "CM" by the SIM's operator code; "UNKNOWN" before init, without a SIM or else. */
    public String getOperatorType() {
        String code = context == null ? null : telephony().getSimOperator();
        if (code == null) return "UNKNOWN";
        switch (code) {
            case "46003": case "46005": case "46011": return "CT";
            case "46001": case "46006": case "46009": return "CU";
            case "46000": case "46002": case "46004": case "46007": case "46008": return "CM";
            default: return "UNKNOWN";
        }
    }

    /** The stand-in has no agreement page of its own to show. */
    public static String getCtPrivacyUrl() {
        return "about:blank";
    }

    /** Answers later on the main thread, as the SDK answers after its request; setting is not read. */
    public void requestPreLogin(Object setting, ResultListener listener) {
        String number = maskedNumber();
        String result = number == null ? REFUSED
            : "{\"result\":0,\"msg\":\"success\",\"data\":{\"number\":\"" + number
                + "\",\"accessCode\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}";
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
    }

    public void openAuthActivity(
        Context context, AuthPageConfig page, AuthViewConfig view, ResultListener listener
    ) {
        String number = maskedNumber();
        if (number == null) {
            listener.onResult(REFUSED);
            return;
        }
        this.page = page;
        start(context, AuthActivity.intent(context, page, view, number, listener));
    }

    public void finishAuthActivity() {
        AuthActivity.finishShown();
    }

    /** The stand-in has one page form, so mode is not read. */
    public void openWebviewActivity(Context context, String url, int mode) {
        if (page != null) start(context, PrivacyWebviewActivity.intent(context, page, url));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The line number as 138****0000, or null without a Telecom SIM or a readable number. */
    private String maskedNumber() {
        if (!"CT".equals(getOperatorType())) return null;
        String digits;
        try {
            digits = String.valueOf(telephony().getLine1Number()).replaceAll("\\D", "");
        } catch (SecurityException denied) {
            // READ_PHONE_STATE is not granted.
            return null;
        }
        if (digits.length() < 11) return null;
        digits = digits.substring(digits.length() - 11);
        return digits.substring(0, 3) + "****" + digits.substring(7);
    }
}
