/*
 * Stand-in for the Capacitor runtime: the activity that hosts the plugins. onCreate creates each
 * registered plugin, hands it this activity and calls load; call runs a plugin method by plugin
 * name and method name with JSON data, as the app's JavaScript would.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    /**
     * Returns the call at once; an asynchronous method settles it later, on the main thread.
     */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin_not_found: " + pluginName);
            return call;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                call.reject("method_not_found: " + methodName);
                return call;
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("method_not_found: " + methodName);
        } catch (InvocationTargetException error) {
            call.reject(String.valueOf(error.getCause().getMessage()));
        } catch (IllegalAccessException error) {
            call.reject(error.toString());
        }
        return call;
    }
}
