/*
 * Collects per-call telemetry records and posts them in batches. appendLog queues a task on one
 * shared background thread that builds a map of device, app and timing fields and adds it to a
 * static pending list. flushLogs posts that list to the log endpoint and clears it. Because both
 * run on the same single-thread executor under one lock, a flush includes every record appended
 * before it. Static ids link a preVerify record to the latest init logger and a verify record to
 * the latest preVerify logger.
 */
package com.dravatra.impl;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiLogger
{
    /**
     * Zero means no record has been built yet. It is set when the first appendLog task runs.
     */
    private long startTime;
    private static Object lock;
    private static ExecutorService executor;
    /**
     * Shared by all instances and only touched inside tasks that hold lock.
     */
    private static ArrayList<HashMap<String, Object>> pendingLogs;
    private long lastTime;
    private String type;
    private String serialId;
    /**
     * Written by the constructor, so these always hold the id of the most recently created init
     * and preVerify loggers.
     */
    private static String initSerialId;
    private static String preVerifySerialId;
    /**
     * Null until first computed, then cached for the rest of the process.
     */
    private static Boolean firstPre;
    public String getSerialId()
    {
        // For example, a verify logger with id A whose latest preVerify id is B reports "A,B".
        // With no related id, or an equal one, only A is reported.
        String id = this.serialId;

        String relatedId = null;
        if ("preVerify".equals(this.type)) {
            relatedId = initSerialId;
        } else if ("verify".equals(this.type)) {
            relatedId = preVerifySerialId;
        }

        if ((relatedId != null) && (!relatedId.equals(id))) {
            id += "," + relatedId;
        }
        return id;
    }

    // A marker file records whether a pre-verify has happened before on this install
    private static boolean isFirstPre()
    {
        // The file check runs once per process. It is only reached from appendLog tasks, which
        // already hold lock.
        if (firstPre == null) {
            File file = new File(SdkManager.getAppContext().getFilesDir(), ".preverfy_xhs");
            boolean isFirst = false;
            // A missing file means this is the first pre-verify. Creating it lets later processes
            // see false. If creation fails, that failure is ignored and later processes report
            // true again.
            if (!file.exists()) {
                isFirst = true;
                try {
                    file.createNewFile();
                } catch (IOException ioException) {
                }
            }
            firstPre = Boolean.valueOf(isFirst);
        }
        return firstPre.booleanValue();
    }
    public ApiLogger(String type)
    {
        this.startTime = 0L;
        this.type = type;
        this.serialId = UUID.randomUUID().toString();
        // Creating a logger of type init or preVerify overwrites the shared id, so later loggers
        // link to the newest one.
        if ("init".equals(this.type)) {
            initSerialId = this.serialId;
        } else if ("preVerify".equals(this.type)) {
            preVerifySerialId = this.serialId;
        }
    }

    public void appendLog(final String method, final String appId, final boolean isError, final int code, final String msg, final int innerCode, final String innerDesc, final boolean isCdn)
    {
        // The caller returns at once. Timing is measured when the task runs, not when appendLog is
        // called.
        executor.execute(new Runnable()
        {

            public void run() {
                synchronized (ApiLogger.lock) {
                    long costTime = 0L;
                    long stepTime = 0L;
                    // The first record reports 0 for both durations. If the first runs at 1000 ms,
                    // the next at 1300 ms and a third at 1500 ms, costTime is 300 then 500 and
                    // stepTime is 300 then 200.
                    if (ApiLogger.this.startTime == 0L) {
                        ApiLogger.this.startTime = SystemClock.uptimeMillis();
                        ApiLogger.this.lastTime = ApiLogger.this.startTime;
                    } else {
                        long currentTime = SystemClock.uptimeMillis();
                        costTime = currentTime - ApiLogger.this.startTime;
                        stepTime = currentTime - ApiLogger.this.lastTime;

                        ApiLogger.this.lastTime = currentTime;
                    }
                    HashMap<String, Object> data = new HashMap();
                    try {
                        data.put("serialId", ApiLogger.this.getSerialId());
                        data.put("isFirstPre", Boolean.valueOf(ApiLogger.isFirstPre()));
                        data.put("type", ApiLogger.this.type);
                        data.put("method", method);
                        data.put("appkey", SdkManager.getAppKeyIfPermitted());
                        data.put("plat", "1");
                        data.put("model", DeviceInfo.getInstance(SdkManager.getAppContext()).getModel());
                        data.put("deviceName", DeviceInfo.getInstance(SdkManager.getAppContext()).getDeviceName());
                        data.put("sys", String.valueOf( DeviceInfo.getInstance(SdkManager.getAppContext()).getSdkInt()));
                        data.put("duid", DuidUtils.getDuid());
                        data.put("operator", "CUCC");
                        data.put("sdkver", "3.5.1");
                        String packageName = DeviceInfo.getInstance(SdkManager.getAppContext()).getPackageName();
                        data.put("pkg", packageName);
                        data.put("md5", DeviceInfo.getInstance(SdkManager.getAppContext()).getSignatureMd5(packageName));
                        data.put("time", Long.valueOf(System.currentTimeMillis()));
                        data.put("sdkMode", "noui351mt");

                        data.put("romVersion", DeviceInfo.getInstance(SdkManager.getAppContext()).getRomVersion());
                        data.put("costTime", Long.valueOf(costTime));
                        data.put("stepTime", Long.valueOf(stepTime));

                        data.put("appId", appId);
                        data.put("isCdn", Boolean.valueOf(isCdn));

                        // Error records carry both the outer and inner code and description.
                        // Success records carry only resDesc, and only when msg is non-null.
                        if (isError) {
                            data.put("isError", Boolean.valueOf(true));
                            data.put("resCode", Integer.valueOf(code));
                            data.put("resDesc", msg);
                            data.put("innerCode", Integer.valueOf(innerCode));
                            data.put("innerDesc", innerDesc);
                        } else {
                            data.put("isError", Boolean.valueOf(false));
                            if (msg != null) {
                                data.put("resDesc", msg);
                            }
                        }

                        data.put("deviceId", DeviceInfo.getInstance(SdkManager.getAppContext()).getDeviceId());
                        data.put("oaid", "");

                        DuidUtils.log("append: method = " + method + ", isError = " + isError + JsonUtil.toJson(data));
                    } catch (Throwable ignored) {}

                    // Added even when filling threw partway, so a record may be missing later
                    // fields.
                    ApiLogger.pendingLogs.add(data);
                }
            }
        });
    }

    public void flushLogs()
    {
        executor.execute(new Runnable()
        {
            public void run()
            {
                synchronized (ApiLogger.lock) {
                    HashMap data = new HashMap();
                    // The map holds the live list object, so the clear must come after post
                    // returns or an empty list would be sent.
                    data.put("list", ApiLogger.pendingLogs);

                    String url = HttpClient.getInstance().getServerUrl(4) + "api/log";
                    HttpClient.getInstance().post(data, url, null);
                    ApiLogger.pendingLogs.clear();
                }
            }
        });
    }

    static
    {
        // Runs before any instance exists, so appendLog and flushLogs can rely on lock, executor
        // and list being set.
        lock = new Object();

        executor = Executors.newSingleThreadExecutor();

        pendingLogs = new ArrayList();
    }
}
