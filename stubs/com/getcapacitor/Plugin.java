/*
 * Stand-in for the Capacitor runtime: the base of every plugin. The bridge hands it its activity,
 * then calls load.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    BridgeActivity bridge;

    public void load() {
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }
}
