/*
 * Registers the app's four Capacitor plugins before super.onCreate, because the bridge created
 * there must already know about them.
 */
package com.almetor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppChannelPlugin.class);
        registerPlugin(NativeLoggerPlugin.class);
        registerPlugin(WeChatPlugin.class);
        registerPlugin(CarrierLoginPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
