/*
 * Stand-in for the Capacitor runtime: one call from JavaScript, holding its JSON data, settled
 * once by resolve or reject.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject value) {
        if (settled) return;
        settled = true;
        result = value;
    }

    public synchronized void reject(String message) {
        if (settled) return;
        settled = true;
        errorMessage = message;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    /** What the method resolved, or null while unsettled or after a reject. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The reject message, or null while unsettled or after a resolve. */
    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
