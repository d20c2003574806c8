/*
 * Static entry point for a phone-number check with two modes, preVerify and verify, both started
 * through startVerify on a new VerifyThread. The worker, the timeout thread and the fetch
 * callbacks all report through notifyResult. notifyResult marks the caller's Callback done, so
 * whichever path reports first wins, posts the outcome to the main looper, and stores it in the
 * VerifyTask for that mode. The two VerifyTask objects are lazily created static state shared by
 * every call, and handleCachedResult replays a stored preVerify outcome instead of running the
 * flow again.
 */
package com.dravatra.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class VerifyManager {
    /**
     * 超时时间
     */
    public static long timeoutMillis = 5000;
    public static void setTimeoutMillis(long timeoutMillis) {
        VerifyManager.timeoutMillis = timeoutMillis;
    }

    /**
     * Created on first use by getTask. The true argument selects this slot for preVerify outcomes,
     * and false selects verifyTask for verify outcomes.
     */
    private static VerifyTask preVerifyTask;
    private static VerifyTask verifyTask;

    /**
     * 初始化
     */
    public static void init(Context context, String key, String secret) {
        SdkManager.initWithKeys(context, key, secret);
    }

    /**
     * 预取号
     */
    public static void preVerify(final Callback<LoginData> callback) {
        startVerify(callback, true);
    }
    /**
     * 校验准备
     */
    private static void startVerify(Callback<LoginData> callback, boolean preVerify) {
        // Each call gets a new ApiLogger tagged with the step name, and the thread, the timeout
        // and the result callbacks all write into that same logger.
        String stepName = preVerify ? "preVerify" : "verify";
        ApiLogger logger = new ApiLogger(stepName);
        // 执行耗时操作
        try {
            VerifyThread thread = new VerifyThread(preVerify, callback, logger);
            thread.start();
        } catch (Throwable error) {
            // Only a failure to create or start the thread lands here; exceptions thrown inside
            // run() are caught by VerifyThread itself.
            ErrorCode errorCode = preVerify ? ErrorCode.C_PREVERIFY_CATCH : ErrorCode.C_VERIFY_CATCH;
            handleError(logger, callback, error, errorCode, preVerify);
        }
    }

    /**
     * 根据网络状态得到网络类型编号
     */
    static int getNetworkType(boolean cellWifiStart) {
        // Codes are chosen in order. cellWifiStart with wifi gives 0, and cellWifiStart with
        // anything else gives 1. Without it, wifi gives 2, "none" gives 4, and every other value
        // gives 3. For example, false with "WIFI" gives 2, since the comparisons ignore case.
        String networkType = DeviceInfo.getInstance(SdkManager.getAppContext()).getNetworkType();
        if (cellWifiStart && "wifi".equalsIgnoreCase(networkType)) {
            return 0;
        }
        if (cellWifiStart) {
            return 1;
        }
        if ("wifi".equalsIgnoreCase(networkType)) {
            return 2;
        }
        if ("none".equalsIgnoreCase(networkType)) {
            return 4;
        }
        return 3;
    }

    /**
     * 获取配置信息，失败时刷新后重试一次
     */
    static CcInfo fetchCcInfo(ApiLogger logger) {
        // Loads into a new CcInfo. If that fails, it refreshes the service and retries once, and
        // returns null when the second load also fails, so callers must handle null.
        CcInfo ccInfo = new CcInfo();
        boolean loaded = CcService.getInstance().loadCcInfo(ccInfo);
        if (!loaded) {
            CcService.getInstance().refresh();
            loaded = CcService.getInstance().loadCcInfo(ccInfo);
        }
        if (!loaded) {
            return null;
        }
        // The get_cc entry is written only after one of the loads has succeeded, and it records
        // the loaded ccToken.
        logger.appendLog("get_cc", ccInfo.ccToken, false, 200, null, 200, null, false);
        return ccInfo;
    }

    /**
     * 异常处理
     * @param logger 当前日志
     * @param callback 密文回调
     * @param error 异常
     * @param errorCode 错误码
     * @param preVerify 是否预取号
     */
    static void handleError(ApiLogger logger, Callback<LoginData> callback, Throwable error, ErrorCode errorCode, boolean preVerify){
        // The caller receives only errorCode; the original Throwable appears only as text in the
        // log entry.
        ImplException exception = new ImplException(errorCode);
        // Logging and flushing happen only when SdkManager.isPolicyNotGranted() returns false,
        // while the failure is passed to notifyResult either way.
        if(!SdkManager.isPolicyNotGranted()){
            String stepName = preVerify ? "preVerify" : "verify";
            String errorMsg = DuidUtils.errorText(error);
            logger.appendLog(stepName, null, true, exception.getCode(), exception.getMessage(), errorCode.getCode(), errorMsg, false);
            logger.flushLogs();
        }
        notifyResult(callback, null, exception, preVerify);
    }
    /**
     * 取号
     */
    public static void verify(final Callback<LoginData> callback) {
        startVerify(callback, false);
    }

    /**
     * 用于取号结果的回调
     * @param callback 结果回调
     * @param result 结果
     * @param exception 异常
     * @param preVerify 是否预取号
     */
    static synchronized boolean notifyResult(Callback<LoginData> callback, LoginData result, ImplException exception, boolean preVerify) {
        // The isDone check and setDone make the first reporter win. Later calls, such as a timeout
        // after a success or a fetch result after a timeout, return false here and neither deliver
        // nor store anything.
        if(callback == null || callback.isDone()){
            return false;
        }
        callback.setDone(true);
        // 由于有可能是子线程，所以需要采用Handler切换回主线程
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // result is tested first, so a non-null result is delivered as success even when
                // an exception is also passed; with both null, neither method is called.
                if(result != null){
                    callback.onSuccess(result);
                }else if(exception != null){
                    callback.onFailure(exception);
                }
                return false;
            }
        });
        // The message carries nothing; it only makes handleMessage run on the main thread.
        handler.sendEmptyMessage(0);
        // A null result stores the exception instead, which is what handleCachedResult later finds
        // and replays.
        getTask(preVerify).setResult(result == null ? exception : result);
        return true;
    }

    /**
     * 结果缓存的key
     */
    public static VerifyTask getTask(boolean getAccessCode){
        if(getAccessCode){
            if(preVerifyTask == null){
                preVerifyTask = new VerifyTask("preVerify");
            }
            return preVerifyTask;
        }
        if(verifyTask == null){
            verifyTask = new VerifyTask("verify");
        }
        return verifyTask;
    }

    /**
     *判断结果是否已经有缓存
     * @param logger 当前日志
     * @param callback 密文回调
     * @param preVerify 是否预取号
     * @return true 无需继续执行
     */
    static boolean handleCachedResult(ApiLogger logger, Callback<LoginData> callback, boolean preVerify) {
        // A stored LoginData is delivered again as success. A stored ImplException is replaced for
        // the caller by the access-code or access-token error, and the stored one is kept as the
        // secondary code and message in the log.
        Object result = getTask(preVerify).getResult();
        if(result != null){
            LoginData firstRet = null;
            ImplException firstError = null;
            ImplException secError = null;
            boolean success = false;
            if(result instanceof ImplException) {
                secError = (ImplException)result;
                firstError = preVerify ? new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_CODE_ERR) :
                        new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_TOKEN_ERR);
            }else if (result instanceof LoginData){
                firstRet = (LoginData)result;
                success = true;
            }

            // Logging happens only if this call answered the callback. True is still returned
            // whenever a result was stored, even if the callback was already done, so the caller
            // stops either way.
            if(notifyResult(callback, firstRet, firstError, preVerify)){
                if(success){
                    String firstTk = firstRet.getToken();
                    String stepName = preVerify ? "preVerify" : "verify";
                    logger.appendLog(stepName,  firstTk, false, 200, null, 200, null, false);
                }else if(firstError != null && secError != null){
                    String stepName = preVerify ? "preVerify" : "verify";
                    logger.appendLog(stepName, null, true, firstError.getCode(), firstError.getMessage(), secError.getCode(), secError.getMessage(), false);
                }

                logger.flushLogs();
                DuidUtils.log("execute " + preVerify + " end " + (firstRet == null ? secError : firstRet));
            }
            return true;
        }
        return false;
    }

    public static void submitPolicyGrantResult(boolean granted) {
        SdkManager.applyPolicy(granted);
    }
    /*
     * 检查主进程
     * @param logger 当前日志
     * @param callback 密文回调
     * @param preVerify 是否预取号
     */
    static boolean checkMainProcess(ApiLogger logger, Callback<LoginData> callback, boolean preVerify) {
        // Returns false after reporting a catch-code failure to the caller, with the inner code
        // and the text "not main process" as the log's secondary fields; true lets the flow
        // continue.
        if(!CcService.isMainProcess()) {
            DuidUtils.log("[VERIFY]: not main process");
            ImplException innerError = new ImplException(ErrorCode.INNER_OTHER_EXCEPTION_ERR.getCode(), "not main process");
            ImplException returnErr = new ImplException(preVerify ? ErrorCode.C_PREVERIFY_CATCH : ErrorCode.C_VERIFY_CATCH);
            String stepName = preVerify ? "preVerify" : "verify";
            if(notifyResult(callback, null, returnErr, preVerify)){
                logger.appendLog(stepName, null, true, returnErr.getCode(), returnErr.getMessage(), innerError.getCode(), innerError.getMessage(), false);
                logger.flushLogs();
            }
            return false;
        }
        return true;
    }
}
