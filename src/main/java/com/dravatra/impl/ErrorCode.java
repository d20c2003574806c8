/*
 * The SDK's error codes: C_ codes reach the caller, INNER_ codes only the log's inner fields.
 */
package com.dravatra.impl;

public enum ErrorCode {
    /**
     * Caller-facing codes run from 6119140 upward in steps of one. Inner codes start at 6119200,
     * so the two ranges never meet.
     */
    C_MOB_PRIVACY_NOT_ACCEPTED_ERROR(6119140, "privacy policy not accepted"),
    C_UNSUPPORTED_OPERATOR(6119141, "operator not supported"),
    C_CONFIG_ERROR(6119142, "config not available"),
    C_PREVERIFY_CATCH(6119143, "preVerify failed"),
    C_VERIFY_CATCH(6119144, "verify failed"),
    C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_CODE_ERR(6119145, "failed to obtain access code"),
    C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_TOKEN_ERR(6119146, "failed to obtain access token"),
    INNER_TIMEOUT_ERR(6119200, "timeout"),
    INNER_UNKNOWN_OPERATOR(6119201, "unknown operator"),
    INNER_NO_INIT_RETRY(6119202, "config load failed after retry"),
    INNER_OTHER_EXCEPTION_ERR(6119203, "other exception");

    private final int code;
    private final String message;

    /**
     * ImplException(ErrorCode) copies both the code and the message from the constant, so these
     * texts are what a failure carries.
     */
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
