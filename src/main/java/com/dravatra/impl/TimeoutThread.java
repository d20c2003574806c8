/*
 * Sleeps for VerifyManager.timeoutMillis and then tries to fail the owner's attempt with the
 * access-code or access-token error, depending on its mode. It always reaches notifyResult after
 * the sleep, even when the attempt has already finished. In that case the call returns false and
 * nothing is logged.
 */
package com.dravatra.impl;

class TimeoutThread extends Thread{
    final VerifyThread owner;

    TimeoutThread(VerifyThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DuidUtils.log("countdown start");
        try {
            // An interrupt only shortens the wait, and the timeout failure is still reported
            // afterwards.
            Thread.sleep(VerifyManager.timeoutMillis);
        }catch (InterruptedException error){
        }
        DuidUtils.log("countdown end");
        ImplException exception = owner.preVerify ? new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_CODE_ERR) :
                new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_TOKEN_ERR);
        // 判断结果回调
        if (VerifyManager.notifyResult(owner.callback, null, exception, owner.preVerify)) {
            // 执行超时了，需要更新日志状态
            owner.logger.appendLog(owner.preVerify ? "preVerify" : "verify", null, true,  exception.getCode(), exception.getMessage(), ErrorCode.INNER_TIMEOUT_ERR.getCode(), ErrorCode.INNER_TIMEOUT_ERR.getMessage(), false);
            owner.logger.flushLogs();
            DuidUtils.log("timeout");
        }
    }
}
