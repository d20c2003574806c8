/*
 * One answer of the back end, pre-login or login, read from its "res" map.
 */
package com.dravatra.impl;

import java.util.Map;

public class LoginData {
    private final Map<String, Object> fields;
    private String token;

    LoginData(Map<String, Object> fields) {
        // The map is kept as given, not copied, so later changes to it show through the getters.
        this.fields = fields;
        // The token is read once, here. setToken changes only this field, not the map.
        this.token = text("token");
    }

    private String text(String key) {
        Object value = fields.get(key);
        // Any value that is not null is turned into its string form, so the number 13 reads as
        // "13".
        return value == null ? null : String.valueOf(value);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOperator() {
        return text("operator");
    }

    public String getSecurityPhone() {
        return text("securityPhone");
    }

    public long getExpireTime() {
        Object value = fields.get("expireTime");
        // Only a JSON number is read. A missing key, or a string such as "1700", gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public String getAppId() {
        return text("appId");
    }

    public String getAuthCode() {
        return text("authCode");
    }

    public String getTraceId() {
        return text("traceId");
    }

    public String getAccessCode() {
        return text("accessCode");
    }

    @Override
    public String toString() {
        // Only the security phone and the trace id are printed, so the token and the codes stay
        // out of logs.
        return "LoginData{securityPhone=" + getSecurityPhone() + ", traceId=" + getTraceId() + "}";
    }
}
