/*
 * Sends SDK errors to the Android log as warnings with their stack trace, and plain messages as
 * debug lines, under the tag dravatra.
 */
package com.dravatra.impl;

import android.util.Log;

public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable error) {
        Log.w("dravatra", "sdk error", error);
    }

    public void log(String message) {
        Log.d("dravatra", message);
    }
}
