/*
 * Holds process-wide SDK state: the context, app key and secret, the cleartext flag and a lazily
 * built SdkService. initFull stores the application context on the first call and replaces the
 * credentials on a later call with a new non-blank key. Either case spawns a thread that runs
 * startup tasks once NetworkPolicy reports a grant. Startup reads manifest meta-data once, fills
 * credentials from meta-data, preferences or a default, and starts the Reporter. Separate helpers
 * build the user-agent string and rewrite http URLs.
 */
package com.dravatra.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkManager
{
    /**
     * Reset on the first initialisation and told when the policy is still pending.
     */
    private static final ConfigState monitor = new ConfigState();
    private static volatile String appKey;
    private static volatile String appSecret;
    private static volatile Context appContext;
    private static volatile SdkService sdkService;
    /**
     * Makes loadMetaData do its work at most once per process.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Starts true and is replaced by the MHttps meta-data value. While true, rewriteUrl upgrades
     * plain http URLs.
     */
    public static boolean cleartextAllowed = true;
    private final static Object serviceLock = new Object();

    public final static boolean isPolicyNotGranted()
    {
        return !NetworkPolicy.isGranted();
    }

    private static <T> T getMetaOrDefault(String key, T defaultValue)
    {
        // For MHttps, a string value becomes TRUE only if it equals yes in any case. A missing key,
        // missing bundle or any exception falls back to defaultValue.
        T result = null;
        try {
            PackageManager pm = getAppContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                Object value = metaData.get(key);
                if (("MHttps".equals(key)) && (value != null) && ((value instanceof String))) {
                    result = (T) Boolean.valueOf("yes".equalsIgnoreCase(String.valueOf(value)));
                } else if (value != null) {
                    result = (T) value;
                }
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }

        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    // Builds the client description string sent with requests
    public static String buildUserAgent(int mode)
    {
        // Package, version, manufacturer and model are URL-encoded so spaces or semicolons cannot
        // break the tag;value layout. Mode 2 gives DC/5 and any other mode gives DC/10. Any
        // exception returns an empty string.
        try {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(getAppContext());
            String packageName = URLEncoder.encode(deviceInfo.getPackageName(), "utf-8");
            String appVersion = URLEncoder.encode(deviceInfo.getAppVersion(), "utf-8");
            String manufacturer = URLEncoder.encode(deviceInfo.getManufacturer(), "utf-8");
            String model = URLEncoder.encode(deviceInfo.getModel(), "utf-8");
            String app = "APP/" + packageName + ";" + appVersion;
            String sys = "SYS/Android;" + deviceInfo.getSdkInt() + ";" + deviceInfo.getOsVersion();
            String sdi = "SDI/" + deviceInfo.getDeviceId();
            String fm = "FM/" + manufacturer + ";" + model;
            String ne = "NE/" + deviceInfo.getNetworkType() + ";" + deviceInfo.getNetworkOperator();
            String lang = "Lang/" + Locale.getDefault().toString().replace("-r", "-");
            boolean sdkInfoHidden = ConfigState.sdkInfoHidden;
            String sdk = "SDK/";
            // The SDK part stays a bare SDK/ when hidden or when no SdkService is available.
            if (!sdkInfoHidden && getSdkService() != null) {
                sdk = "SDK/" + getSdkService().getName() + ";" + getSdkService().getVersion();
            }
            return app + " " + sys + " " + sdi + " " + fm + " " + ne + " " + lang + " CLV/20260225 " + sdk + " "
                    + (mode == 2 ? "DC/5" : "DC/10") + " ";
        } catch (Throwable e) {
            return "";
        }
    }

    public static String rewriteUrl(String url)
    {
        try {
            // Null or empty input is returned as given.
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            // Upgrade plain http URLs unless cleartext traffic is permitted for the host
            if ((cleartextAllowed) || (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()))
            {
                // From here on, the trimmed URL is what is returned even when no rewrite happens.
                url = url.trim();
                if (url.startsWith( Strings.get(0x78) ))
                {
                    Uri uri = Uri.parse(url);
                    if (uri != null)
                    {
                        String scheme = uri.getScheme();
                        if ((scheme != null) && (scheme.equals("http")))
                        {
                            String host = uri.getHost();
                            String path = uri.getPath();
                            String query = uri.getQuery();
                            if (host != null) {
                                int port = uri.getPort();
                                if ((port > 0) && (port != 80)) {
                                    host = host + ":" + port;
                                }
                                // When cleartext is not allowed by config on API 24 or later, a
                                // host the platform permits for cleartext keeps its original URL.
                                if ((!cleartextAllowed) && (Build.VERSION.SDK_INT >= 24)) {
                                    Boolean result = (Boolean)ReflectUtil.invoke(NetworkSecurityPolicy.getInstance(), "isCleartextTrafficPermitted", new Object[] { uri.getHost() });

                                    if (result.booleanValue())
                                        return url;
                                }
                            }
                            if (path == null)
                                path = "";
                            String queryString = "";
                            if (query != null)
                                queryString = "?" + query;
                            return Strings.get(0x79) + host + path + queryString;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
        return url;
    }

    static void startup() {
        runStartupTasks();
    }

    public final static synchronized void initWithContext(Context applicationContext)
    {
        // The static synchronized init methods share the class lock, so concurrent calls run one
        // at a time.
        initWithKeys(applicationContext, null, null);
    }

    public final static synchronized void initWithKeys(Context applicationContext, String appKey, String appSecret)
    {
        initFull(applicationContext, appKey, appSecret, null, null, 0 );
    }

    public final static synchronized void initFull(Context applicationContext, String applicationKey, String applicationSecret, String deviceId, String accessToken, int timeoutMs) {
        // A null context logs an error and leaves all state unchanged.
        if (applicationContext == null) {
            Log.e("", "init error, context is null");
            return;
        }

        // Only the first call stores a context. Later calls with a blank or unchanged key do
        // nothing, and their context is ignored.
        if (appContext == null) {
            appContext = applicationContext.getApplicationContext();
            appKey = applicationKey;
            appSecret = applicationSecret;
            // false makes onConfigChanged reset the monitor. A key change passes true, which keeps
            // the monitor's state.
            reloadConfig(false);
        } else if ((!TextUtils.isEmpty(applicationKey)) && (!TextUtils.isEmpty(applicationKey.trim())) && (!TextUtils.equals(applicationKey, appKey)))
        {
            appKey = applicationKey;
            appSecret = applicationSecret;
            reloadConfig(true);
        }
    }

    private static void reloadConfig(final boolean restart) {
        // The caller returns immediately, and the policy check and startup run on a new thread.
        new Thread(new Runnable() {
            public void run() {
                SdkManager.onConfigChanged(NetworkPolicy.isGranted(), restart);
            }
        }).start();
    }

    private static void loadCredentials() {

        // Key precedence is the current field, then the stored key_chd_ak, then the default when
        // the stored value is empty or a placeholder. Whatever is chosen is persisted.
        if (TextUtils.isEmpty(appKey)) {
            String candidate = Preferences.getString("key_chd_ak", null);
            if ((TextUtils.isEmpty(candidate)) || (NetworkPolicy.isPlaceholderKey(candidate))) {
                candidate = NetworkPolicy.getDefaultAppKey();
            }
            if (!TextUtils.isEmpty(candidate)) {
                appKey = candidate;
                Preferences.putString("key_chd_ak", appKey);
            }
        } else {
            Preferences.putString("key_chd_ak", appKey);
        }

        // The secret has no default. It is restored from preferences only when the field is empty,
        // and otherwise persisted.
        if (TextUtils.isEmpty(appSecret)) {
            String candidate = Preferences.getString("key_chd_as", null);
            if (!TextUtils.isEmpty(candidate)) {
                appSecret = candidate;
            }
        } else {
            Preferences.putString("key_chd_as", appSecret);
        }

    }
    public static void applyPolicy(boolean granted) {
        try {
            // Startup runs on a new thread only when the listener reports a grant. Exceptions from
            // submit are reported, not thrown.
            NetworkPolicy.submit(granted, new NetworkPolicy.PolicyListener() {
                public void onGranted() {
                    new Thread(new Runnable() {
                        public void run() {
                            SdkManager.startup();
                        }
                    }).start();
                }
            });
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public static String normalizeUrl(String url) {
        return rewriteUrl(url);
    }
    private static void onConfigChanged(boolean granted, boolean reload)
    {
        // On first init, a grant runs startup and a pending policy marks the monitor. On a key
        // change, only a grant has an effect.
        if (!reload) {
            monitor.reset();
        }
        if (granted) {
            runStartupTasks();
        } else if (!reload) {
            monitor.onPolicyPending();
        }
    }

    /** The back end's address: the app's com.quaretec.SERVER meta-data. */
    static String getServerUrl() {
        return getMetaOrDefault("com.quaretec.SERVER", null);
    }

    public static String getAppSecret() {
        return appSecret;
    }
    public static String getAppKeyIfPermitted() {
        // Returns null while the policy disallows it, so telemetry records then carry a null
        // appkey.
        if (NetworkPolicy.isAllowed()) {
            return getAppKey();
        }
        return null;
    }
    public static Context getAppContext()
    {
        // When no context has been stored yet, one is fetched reflectively from the ActivityThread
        // object and passed to initWithKeys with null keys. The result stays null if that fails.
        if (appContext == null) {
            try {
                Object object = DeviceInfo.getActivityThread();
                if (object != null) {
                    Context context = (Context) ReflectUtil.invokeNoArgs(object, Strings.get(3));
                    if (context != null) {
                        SdkManager.initWithKeys(context, null, null);
                    }
                }
            } catch (Throwable e) {
                ErrorReporter.getInstance().report(e);
            }
        }
        return appContext;
    }

    public static String getAppKey() {
        // Loads credentials lazily when the key is empty. The meta-data step does its work only
        // the first time.
        if (TextUtils.isEmpty(appKey)) {
            loadMetaData();
            loadCredentials();
        }
        return appKey;
    }

    private static void runStartupTasks()
    {
        // Meta-data is read before credentials so manifest values fill blank fields before the
        // preference and default fallbacks apply.
        loadMetaData();
        loadCredentials();

        try {
            // Forces creation of the SdkService. Failures are ignored, including a null service.
            getSdkService().getName();
        } catch (Throwable ignored) {}
        // prepare is called before start on the same Reporter instance.
        Reporter.getInstance().prepare();
        Reporter.getInstance().start();
    }

    public static SdkService getSdkService() {
        // Double-checked locking on a volatile field. The result is null when the policy disallows
        // it or construction threw, and a failed construction is retried on the next call.
        if (NetworkPolicy.isAllowed()) {
            if (sdkService == null) {
                synchronized (serviceLock) {
                    if (sdkService == null) {
                        try {
                            sdkService = new SdkService();
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().report(e);
                        }
                    }
                }
            }
        }
        return sdkService;
    }

    private static void loadMetaData() {
        try {
            // The flag is set before any reads, so a failure partway through is never retried.
            // Manifest key and secret only fill empty fields.
            if (initialized.compareAndSet(false, true)) {
                String ignored = getMetaOrDefault(Strings.get(0x7A) ,  "");
                if (TextUtils.isEmpty(appKey)) {
                    appKey = getMetaOrDefault(Strings.get(0x83), null);
                }
                if (TextUtils.isEmpty(appSecret)) {
                    appSecret = getMetaOrDefault(Strings.get(0x84), null);
                }

                // Without an MHttps entry this stays true.
                cleartextAllowed = getMetaOrDefault("MHttps", Boolean.valueOf(true)).booleanValue();
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

}
