/*
 * The user's answer to the privacy policy. Until it is granted the SDK sends nothing and reads no
 * app key for telemetry.
 */
package com.dravatra.impl;

import android.text.TextUtils;

final class NetworkPolicy {
    interface PolicyListener {
        void onGranted();
    }

    private static volatile boolean granted;

    private NetworkPolicy() {}

    static boolean isGranted() {
        return granted;
    }

    static boolean isAllowed() {
        return isGranted();
    }

    /** A key of zeros only is the unconfigured placeholder. */
    static boolean isPlaceholderKey(String key) {
        return !TextUtils.isEmpty(key) && key.matches("0+");
    }

    /** This build ships no default app key. */
    static String getDefaultAppKey() {
        return null;
    }

    static void submit(boolean granted, PolicyListener listener) {
        NetworkPolicy.granted = granted;
        if (granted && listener != null) {
            listener.onGranted();
        }
    }
}
