/*
 * Reads the device, app and network facts that requests and telemetry carry.
 */
package com.dravatra.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Each getter reads the system or Build values anew on every call; only the instance itself is
 * kept between calls.
 */
public class DeviceInfo {
    private static volatile DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance for the last context seen. A different Context object, compared by
     * identity rather than equals, replaces the kept instance, so alternating between two contexts
     * rebuilds it each time. The method is not synchronized, so two threads may each build one,
     * and the later write is the one kept.
     */
    public static DeviceInfo getInstance(Context context) {
        DeviceInfo current = instance;
        if (current == null || current.context != context) {
            current = new DeviceInfo(context);
            instance = current;
        }
        return current;
    }

    /** The process's ActivityThread, or null where it cannot be reached. */
    static Object getActivityThread() {
        // ActivityThread is not in the public SDK, so it is reached by reflection; any failure,
        // such as a missing class or method, gives null instead of an exception.
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        } catch (Throwable error) {
            return null;
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            // A null versionName and a package that is not found both give an empty string, so
            // callers never get null here.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getRomVersion() {
        return Build.DISPLAY;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device id bound to this app, so two apps see different ids. */
    public String getMoid() throws Throwable {
        // The hex MD5 of the device id followed by the package name. For example, a device id
        // "abc" and package "p.q" sign "abcp.q". A null device id is joined as the text "null".
        return CryptoUtil.sign(getDeviceId() + getPackageName());
    }

    /** "wifi", "cellular" or "none". */
    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as "none". Every connected
        // type other than wifi, such as ethernet, is reported as "cellular".
        if (network == null || !network.isConnected()) return "none";
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
    }

    public String getNetworkOperator() {
        // The operator of the network the phone is registered on, which can differ from the SIM's
        // operator while roaming.
        return telephony().getNetworkOperator();
    }

    /** The SIM's operator code, such as 46001. */
    public String getOperator() {
        return telephony().getSimOperator();
    }

    public String getSignatureMd5(String packageName) {
        try {
            // Only the first signature is hashed. Any failure, including a package that is not
            // found, gives an empty string.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return CryptoUtil.md5(info.signatures[0].toByteArray());
        } catch (Throwable error) {
            return "";
        }
    }
}
