/*
 * Tests the app under Robolectric as its JavaScript would drive it. Each test calls main.call with
 * a plugin name, a method and JSON data, then reads the returned PluginCall: its result, whether
 * it has settled, or its error message. The start method builds a fresh MainActivity before each
 * test.
 */
package com.almetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.almetor.app.wxapi.WXEntryActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start, NativeLogger and WeChat, as the app's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private MainActivity main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PluginCall call(String plugin, String method, String data) throws JSONException {
        return main.call(plugin, method, new JSObject(data));
    }

    @Test
    public void startRegistersEveryPlugin() throws JSONException {
        // The rejection names the unknown method, so the AppChannel plugin itself answered the
        // call.
        assertEquals("method_not_found: none", call("AppChannel", "none", "{}").getErrorMessage());
    }

    @Test
    public void nativeLoggerWritesAtTheMappedPriority() throws JSONException {
        PluginCall call = call("NativeLogger", "log", "{tag: 'Page', level: 'WARN', message: 'shown'}");
        assertTrue(call.isSettled());
        assertEquals(null, call.getErrorMessage());
        assertLogged("Page", Log.WARN, "shown");
        // A blank tag falls back to WawaLog. The level is matched without regard to case, so
        // 'debug' logs at DEBUG.
        call("NativeLogger", "log", "{tag: ' ', level: 'debug', message: 'blank tag'}");
        assertLogged("WawaLog", Log.DEBUG, "blank tag");
        // A missing tag also falls back to WawaLog, and a level with no mapping logs at INFO.
        call("NativeLogger", "log", "{level: 'verbose', message: 'unknown level'}");
        assertLogged("WawaLog", Log.INFO, "unknown level");
    }

    private static void assertLogged(String tag, int priority, String message) {
        // Takes the first record under the tag whose message matches exactly. If no such record
        // was logged, orElseThrow fails the test before the priority is compared.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(tag).stream()
            .filter(logged -> logged.msg.equals(message)).findFirst().orElseThrow();
        assertEquals(priority, item.type);
    }

    @Test
    public void weChatWithThePlaceholderIdIsNotConfigured() throws JSONException {
        // With the placeholder app id, the plugin reports WeChat as not installed and rejects
        // login as not configured, while pay and share reject as not implemented.
        assertFalse(call("WeChat", "isInstalled", "{}").getResult().getBoolean("installed"));
        assertEquals("wechat_not_configured", call("WeChat", "login", "{}").getErrorMessage());
        assertEquals("wechat_pay_not_implemented", call("WeChat", "pay", "{}").getErrorMessage());
        assertEquals("wechat_share_not_implemented", call("WeChat", "shareWebpage", "{}").getErrorMessage());
        // The entry activity is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
