/*
 * One-tap login by the SIM's carrier. The operator picks the SDK: China Telecom ("CT") goes
 * through CarrierTelecomSdk, China Unicom ("CU") through CarrierQuaretecSdk, any other is
 * rejected. Each call resolves the SDK's JSON as it is; a call made while that SDK is busy is
 * rejected, since the wrappers do not queue.
 */
package com.almetor.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "CarrierLogin")
public class CarrierLoginPlugin extends Plugin {
    private static final String TELECOM = "CT";
    private static final String UNICOM = "CU";

    @PluginMethod
    public void init(PluginCall call) {
        CarrierTelecomSdk.init(
            getContext(), call.getString("telecomAppId"), call.getString("telecomAppKey"));
        CarrierQuaretecSdk.init(
            getContext(), call.getString("quaretecAppId"), call.getString("quaretecAppKey"));
        call.resolve(new JSObject()
            .put("operator", CarrierTelecomSdk.operator())
            .put("mobileEnabled", CarrierTelecomSdk.mobileEnabled()));
    }

    /** The Telecom answer carries the Telecom agreement's URL as privacyUrl. */
    @PluginMethod
    public void preLogin(PluginCall call) {
        String operator = operator(call);
        if (TELECOM.equals(operator)) {
            CarrierTelecomSdk.preLogin(result ->
                call.resolve(js(result).put("privacyUrl", CarrierTelecomSdk.privacyUrl())));
        } else if (UNICOM.equals(operator)) {
            CarrierQuaretecSdk.preLogin(result -> call.resolve(js(result)));
        }
    }

    /**
     * Telecom opens its auth page: it resolves the SDK's JSON, or {alternative: kind} when the
     * WeChat, password or another way is confirmed there (the page stays open until dismiss).
     */
    @PluginMethod
    public void login(PluginCall call) {
        String operator = operator(call);
        if (TELECOM.equals(operator)) {
            String apiOrigin = call.getString("apiOrigin");
            CarrierTelecomSdk.authorize(
                getActivity(),
                apiOrigin,
                call.getBoolean("wechat", false),
                call.getBoolean("defaultChecked", false),
                result -> call.resolve(js(result)),
                kind -> call.resolve(new JSObject().put("alternative", kind)));
        } else if (UNICOM.equals(operator)) {
            CarrierQuaretecSdk.authorize(result -> call.resolve(js(result)));
        }
    }

    /** Closes the auth page; a result still on its way is dropped. */
    @PluginMethod
    public void dismiss(PluginCall call) {
        CarrierTelecomSdk.dismiss();
        CarrierQuaretecSdk.clear();
        call.resolve();
    }

    /** The SIM's operator when its SDK is free; otherwise rejects the call and answers null. */
    private static String operator(PluginCall call) {
        String operator = CarrierTelecomSdk.operator();
        boolean telecom = TELECOM.equals(operator);
        if (!telecom && !UNICOM.equals(operator)) call.reject("unsupported operator: " + operator);
        else if (telecom ? CarrierTelecomSdk.busy() : CarrierQuaretecSdk.busy()) call.reject("busy");
        else return operator;
        return null;
    }

    private static JSObject js(JSONObject json) {
        try {
            return new JSObject(json.toString());
        } catch (JSONException error) {
            // The text was just written by a JSONObject, so it parses.
            throw new IllegalStateException(error);
        }
    }
}
