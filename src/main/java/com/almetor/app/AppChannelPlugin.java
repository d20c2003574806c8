/*
 * Registers a Capacitor plugin named AppChannel that declares no methods.
 */
package com.almetor.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppChannel")
public class AppChannelPlugin extends Plugin {
}
