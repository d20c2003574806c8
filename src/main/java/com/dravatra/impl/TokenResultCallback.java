/*
 * Receives the verify fetch outcome from CcInfo.fetchToken. On success, if the caller is still
 * unanswered, it requests a further value from CcService using the access code and the logger's
 * serial id. It then replaces the data's token with one built from those parts and the CcInfo's
 * ccKey and ccSecret before reporting. Failures and late results are logged as in
 * CcResultCallback, but under the verify step name.
 */
package com.dravatra.impl;

class TokenResultCallback extends Callback<LoginData> {
    final VerifyThread owner;
    final boolean cellWifiStart;
    final CcInfo ccInfo;

    TokenResultCallback(VerifyThread owner, boolean cellWifiStart, CcInfo ccInfo) {
        this.owner = owner;
        this.cellWifiStart = cellWifiStart;
        this.ccInfo = ccInfo;
    }

    @Override
    public void onFailure(ImplException ex) {
        owner.logger.appendLog("cell_wifi", null, false, 200, VerifyManager.getNetworkType(cellWifiStart) + "", 200, null, false);
        // The caller always gets this fixed access-token error; ex is kept only as the secondary
        // code and message in the log.
        ImplException exception = new ImplException(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_TOKEN_ERR);
        boolean answered = VerifyManager.notifyResult(owner.callback, null, exception, owner.preVerify);
        if (answered) {
            owner.logger.appendLog("verify", null, true, exception.getCode(), exception.getMessage(), ex.getCode(), ex.getMessage(), false);
        } else {
            owner.logger.appendLog("timeout_error", null, true, exception.getCode(), exception.getMessage(), ex.getCode(), ex.getMessage(), false);
        }
        owner.logger.flushLogs();
        DuidUtils.log("execute " + owner.preVerify + " end " + ex);
    }

    @Override
    public void onSuccess(LoginData data) {
        // This entry records the token from the fetch, before it is replaced below.
        owner.logger.appendLog("cell_wifi", data.getToken(), false, 200, VerifyManager.getNetworkType(cellWifiStart) + "", 200, null, false);
        // The extra request is skipped once the timeout has answered, so a late success keeps the
        // fetched token.
        if (owner.callback != null && !owner.callback.isDone()) {
            String accessCode = data.getAccessCode();
            String ccRet = null;
            try {
                // 请求token
                owner.logger.appendLog("req_token_start", data.getToken(), false, 200, null, 200, null, false);
                ccRet = CcService.getInstance().requestToken(accessCode, owner.logger.getSerialId());
                owner.logger.appendLog("res_token_success", data.getToken(), false, 200, null, 200, null, false);
            } catch (Throwable ex) {
                // A failed request is logged with its stack text and leaves ccRet null. buildToken
                // still runs, so the caller is still answered with data.
                owner.logger.appendLog("res_token_fail", data.getToken(), false, 200, DuidUtils.stackText(ex), 200, null, false);
            }
            // The token is replaced on the same LoginData object that notifyResult then delivers
            // and stores.
            data.setToken(CcService.getInstance().buildToken(data, owner.logger.getSerialId(), accessCode, ccRet, ccInfo.ccKey, ccInfo.ccSecret));
        }
        // If the countdown ended during requestToken, this returns false, and the built token
        // reaches only the timeout_success log entry.
        boolean answered = VerifyManager.notifyResult(owner.callback, data, null, owner.preVerify);
        if (answered) {
            owner.logger.appendLog("verify", data.getToken(), false, 200, null, 200, null, false);
        } else {
            owner.logger.appendLog("timeout_success", data.getToken(), false, 200, "success", 200, "success", false);
        }
        owner.logger.flushLogs();
        DuidUtils.log("execute " + owner.preVerify + " end " + data);
    }
}
