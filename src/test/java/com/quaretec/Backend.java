package com.quaretec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import backend.CarrierBackend;

import com.dravatra.impl.CcService;
import com.dravatra.impl.SdkManager;
import com.dravatra.impl.VerifyManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The back-end stand-in on the port of the app's com.quaretec.SERVER setting, for tests. */
public final class Backend {
    public static final String PHONE = "13800138000";

    private Backend() {}

    public static String url(Context context) throws Exception {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.quaretec.SERVER");
    }

    /** Starts the stand-in and clears what the SDK keeps per process, since each test has a new application. */
    public static CarrierBackend start(Context context) throws Exception {
        Field appContext = SdkManager.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        CcService.getInstance().refresh();
        VerifyManager.getTask(true).reset();
        Quaretec.setTimeout(5000);
        return CarrierBackend.start(Uri.parse(url(context)).getPort(), PHONE);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
