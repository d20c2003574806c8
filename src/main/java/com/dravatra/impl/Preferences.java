/*
 * The SDK's own SharedPreferences file.
 */
package com.dravatra.impl;

import android.content.Context;
import android.content.SharedPreferences;

final class Preferences {
    private Preferences() {}

    /**
     * Each call looks the file up again through SdkManager.getAppContext(). MODE_PRIVATE keeps the
     * file to this app.
     */
    private static SharedPreferences store() {
        return SdkManager.getAppContext().getSharedPreferences("dravatra_sdk", Context.MODE_PRIVATE);
    }

    static String getString(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    static void putString(String key, String value) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        store().edit().putString(key, value).apply();
    }
}
