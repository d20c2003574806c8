/*
 * Runs one preVerify or verify attempt off the calling thread. It checks the privacy state, then
 * the operator, then the process, and for preVerify a stored result. Only after those checks does
 * it start a TimeoutThread, load the config and ask CcInfo for a code or a token. Results return
 * through CcResultCallback or TokenResultCallback, which race the countdown for notifyResult; the
 * first to arrive answers the caller. The final fields are read by the timeout thread and by both
 * callbacks.
 */
package com.dravatra.impl;

/*
 * 准备校验，获取token相关
 */
final class VerifyThread extends Thread {
    final Callback<LoginData> callback;
    final boolean preVerify;
    final ApiLogger logger;

    VerifyThread(boolean preVerify, Callback<LoginData> callback, ApiLogger logger) {
        this.preVerify = preVerify;
        this.callback = callback;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            DuidUtils.log("execute " + preVerify);
            // 未同意协议
            if (SdkManager.isPolicyNotGranted()) {
                // This path writes no log entry; the caller only receives the privacy error.
                ImplException exception = new ImplException(ErrorCode.C_MOB_PRIVACY_NOT_ACCEPTED_ERROR);
                VerifyManager.notifyResult(callback, null, exception, preVerify);
                return;
            }
            logger.appendLog("start", null, false, 200, null, 200, null, false);
            // 检查运营商类型，如果不是联通则直接返回
            String operator = DeviceInfo.getInstance(SdkManager.getAppContext()).getOperator();
            // The device operator is mapped through DuidUtils.operatorMap. A value with no mapping
            // yields null and fails this check, and the raw operator string is logged as the
            // secondary message.
            if (!"CUCC".equals(DuidUtils.operatorMap.get(operator))) {
                ImplException error = new ImplException(ErrorCode.C_UNSUPPORTED_OPERATOR);
                String stepName = preVerify ? "preVerify" : "verify";
                logger.appendLog(stepName, null, true,  error.getCode(), error.getMessage(), ErrorCode.INNER_UNKNOWN_OPERATOR.getCode(), operator, false);
                logger.flushLogs();
                VerifyManager.notifyResult(callback, null, error, preVerify);
                DuidUtils.log("execute end " + error);
                return;
            }
            // 主进程才可以走SDK
            if (!VerifyManager.checkMainProcess(logger, callback, preVerify)) {
                return;
            }
            // 判断是否已经有缓存了
            if(preVerify){
                // A stored preVerify result ends the run here, before any countdown or network
                // call.
                if(VerifyManager.handleCachedResult(logger, callback, true)){
                    return;
                }
            }else{// 取号时清空结果
                VerifyManager.getTask(true).reset();
                VerifyManager.getTask(false).reset();
            }
            // 开始执行前，启动倒计时
            try {
                // The countdown starts after the checks and before the config load, so both
                // fetchCcInfo and the fetch count against timeoutMillis. If the thread cannot be
                // started, the run continues without a timeout.
                TimeoutThread timeout = new TimeoutThread(this);
                timeout.start();
            }catch (Throwable ignored){
            }
            // 获取配置信息
            CcInfo ccInfo = VerifyManager.fetchCcInfo(logger);
            if (ccInfo != null) {
                // This flag is only handed to the result callbacks, which turn it into a network
                // type code for the cell_wifi log entry.
                boolean cellWifiStart = DuidUtils.checkAllowed(SdkManager.getAppContext());
                if(preVerify){
                    ccInfo.fetchCc(new CcResultCallback(this, cellWifiStart));
                }else{
                    ccInfo.fetchToken(new TokenResultCallback(this, cellWifiStart, ccInfo));
                }
            } else {
                // 配置获取失败
                ImplException exception = new ImplException(ErrorCode.C_CONFIG_ERROR);
                // Logged only if this call answered the callback, since the timeout may already
                // have reported a failure.
                if(VerifyManager.notifyResult(callback, null, exception, preVerify)){
                    logger.appendLog(preVerify ? "preVerify" : "verify", null, true, exception.getCode(), exception.getMessage(), ErrorCode.INNER_NO_INIT_RETRY.getCode(), ErrorCode.INNER_NO_INIT_RETRY.getMessage(), false);
                    logger.flushLogs();
                }
                DuidUtils.log("execute " + preVerify + " end " + exception);
            }
        }catch (Throwable error){
            // Any exception from the checks, the config load or the fetch call becomes a
            // catch-code failure through handleError.
            ErrorCode errorCode = preVerify ? ErrorCode.C_PREVERIFY_CATCH : ErrorCode.C_VERIFY_CATCH;
            VerifyManager.handleError(logger, callback, error, errorCode, preVerify);
        }
    }
}
