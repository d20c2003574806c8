/*
 * Receives the preVerify fetch outcome from CcInfo.fetchCc and forwards it to the owning
 * VerifyThread's caller. Each handler calls notifyResult and writes a cell_wifi entry carrying the
 * network type code. It then uses notifyResult's return value to separate a result that arrived in
 * time from one that came after the timeout had answered, which is logged as timeout_error or
 * timeout_success.
 */
package com.dravatra.impl;

class CcResultCallback extends Callback<LoginData> {
    final VerifyThread owner;
    final boolean cellWifiStart;

    CcResultCallback(VerifyThread owner, boolean cellWifiStart) {
        this.owner = owner;
        this.cellWifiStart = cellWifiStart;
    }

    @Override
    public void onFailure(ImplException ex) {
        // The caller always gets this fixed access-code error; the fetch's own exception ex
        // appears only in the log, as the secondary code and message.
        ImplException exception = new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_CODE_ERR);
        boolean answered = VerifyManager.notifyResult(owner.callback, null, exception, owner.preVerify);
        owner.logger.appendLog("cell_wifi", null, false, 200, VerifyManager.getNetworkType(cellWifiStart) + "", 200, null, false);
        if (answered) {
            owner.logger.appendLog("preVerify", null, true, exception.getCode(), exception.getMessage(), ex.getCode(), ex.getMessage(), false);
        } else {
            owner.logger.appendLog("timeout_error", null, true, exception.getCode(), exception.getMessage(), ex.getCode(), ex.getMessage(), false);
        }
        owner.logger.flushLogs();
        DuidUtils.log("execute " + owner.preVerify + " end " + ex);
    }

    @Override
    public void onSuccess(LoginData data) {
        // A success that arrives after the timeout is neither delivered nor stored, because
        // notifyResult returns false before it reaches setResult.
        boolean answered = VerifyManager.notifyResult(owner.callback, data, null, owner.preVerify);
        owner.logger.appendLog("cell_wifi", data.getToken(), false, 200, VerifyManager.getNetworkType(cellWifiStart) + "", 200, null, false);
        if (answered) {
            owner.logger.appendLog("preVerify", data.getToken(), false, 200, null, 200, null, false);
        } else {
            owner.logger.appendLog("timeout_success", data.getToken(), false, 200, "success", 200, "success", false);
        }
        owner.logger.flushLogs();
        DuidUtils.log("execute " + owner.preVerify + " end " + data);
    }
}
