package com.almetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.quaretec.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on this machine, not part of the test run: Robolectric starts MainActivity on a
 * device with the SIM given by -Dsim and -Dline, then each plugin method of -Dcall (separated by
 * ';') is called with its JSON data, as the app's JavaScript would, and its answer printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(System.getProperty("sim", ""));
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(System.getProperty("line", ""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String one : System.getProperty("call", "NativeLogger log {}").split(";\\s*")) {
            String[] words = one.trim().split(" ", 3);
            PluginCall call = main.call(words[0], words[1], new JSObject(words.length > 2 ? words[2] : "{}"));
            Backend.idleUntil(call::isSettled);
            System.out.println(words[0] + "." + words[1] + ": " + (!call.isSettled() ? "pending"
                : call.getErrorMessage() == null ? "resolved " + call.getResult() : "rejected " + call.getErrorMessage()));
        }
    }
}
