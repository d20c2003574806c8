/*
 * The outcome of a pre-login or login. The operator's privacy texts and opToken are not part of
 * this SDK's answer and stay null.
 */
package com.quaretec;

public class LoginResult {
    public final String token;
    public final String operator;
    public final String securityPhone;
    public final long expireTime;
    public final String appId;
    public final String authCode;
    public final String traceId;
    public String opToken;
    public String privacyUrl;
    public String privacyName;
    public String slogan;

    public LoginResult(String token, String operator, String securityPhone, long expireTime,
                       String appId, String authCode, String traceId) {
        this.token = token;
        this.operator = operator;
        this.securityPhone = securityPhone;
        this.expireTime = expireTime;
        this.appId = appId;
        this.authCode = authCode;
        this.traceId = traceId;
    }
}
