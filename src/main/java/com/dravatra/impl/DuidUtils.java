/*
 * Small helpers shared by the SDK: a table from SIM operator code to carrier name, shortcuts for
 * logging and error text, a check on the network-change permission, and an id for the install that
 * is stored in Preferences.
 */
package com.dravatra.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class DuidUtils {
    /** SIM operator code to carrier. */
    static final Map<String, String> operatorMap = new HashMap<String, String>();

    static {
        // Each listed code maps to one of three names. An unlisted code, such as an empty operator
        // string, has no entry, so a lookup gives null.
        for (String code : new String[] {"46000", "46002", "46004", "46007", "46008"}) operatorMap.put(code, "CMCC");
        for (String code : new String[] {"46001", "46006", "46009"}) operatorMap.put(code, "CUCC");
        for (String code : new String[] {"46003", "46005", "46011"}) operatorMap.put(code, "CTCC");
    }

    private DuidUtils() {}

    static void log(String message) {
        ErrorReporter.getInstance().log(message);
    }

    static String stackText(Throwable error) {
        return Log.getStackTraceString(error);
    }

    static String errorText(Throwable error) {
        // A null error becomes the text "null" instead of throwing.
        return String.valueOf(error);
    }

    /** Whether the app may ask for the cellular network while on wifi. */
    static boolean checkAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** An id made once for this install and kept. */
    static synchronized String getDuid() {
        // Being synchronized keeps two first calls from each making and storing a different id.
        // The id lasts only as long as the SDK's preferences file does.
        String duid = Preferences.getString("key_duid", null);
        if (duid == null) {
            duid = UUID.randomUUID().toString();
            Preferences.putString("key_duid", duid);
        }
        return duid;
    }
}
