/*
 * Forwards log messages from the web layer to Android logcat. The log method reads tag, level and
 * message from the call, fills in defaults for missing or blank values, maps the level name to a
 * logcat priority and resolves the call with no data.
 */
package com.almetor.app;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeLogger")
public class NativeLoggerPlugin extends Plugin {
  private static final String DEFAULT_TAG = "WawaLog";

  @PluginMethod
  public void log(PluginCall call) {
    String tag = call.getString("tag", DEFAULT_TAG);
    String level = call.getString("level", "info");
    String message = call.getString("message", "");
    // getString's default covers only an absent key, so this check also catches a null or
    // whitespace-only tag and swaps in the default.
    if (tag == null || tag.trim().isEmpty()) {
      tag = DEFAULT_TAG;
    }

    if (message == null) {
      message = "";
    }

    int priority = resolvePriority(level);
    Log.println(priority, tag, message);
    call.resolve();
  }

  /**
   * Matching ignores case, so "WARN" and "Warn" both give Log.WARN, while null or an unknown name
   * such as "verbose" falls back to Log.INFO.
   */
  private int resolvePriority(String level) {
    if (level == null) {
      return Log.INFO;
    }

    switch (level.toLowerCase()) {
      case "debug":
        return Log.DEBUG;
      case "info":
        return Log.INFO;
      case "warn":
        return Log.WARN;
      case "error":
        return Log.ERROR;
      default:
        return Log.INFO;
    }
  }
}
