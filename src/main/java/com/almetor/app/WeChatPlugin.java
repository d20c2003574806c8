/*
 * Starts WeChat sign-in from the web layer and returns the authorization code when WeChat replies.
 * load stores the newest plugin in a static field and sets up the API from the app id resource.
 * login parks its call in a static slot guarded by LOGIN_LOCK and then sends an auth request. The
 * reply arrives through WXEntryActivity, which calls handleAuthResponse, and that method empties
 * the slot and resolves or rejects the parked call. Only one login can be pending at a time, and
 * pay and shareWebpage always reject.
 */
package com.almetor.app;

import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

@CapacitorPlugin(name = "WeChat")
public class WeChatPlugin extends Plugin {
  private static final String TAG = "WeChatPlugin";
  private static final Object LOGIN_LOCK = new Object();
  /**
   * This is static so the entry activity, which holds no plugin reference, can reach the most
   * recently loaded plugin.
   */
  private static WeChatPlugin instance;
  /**
   * At most one login call waits here. It is set in login and cleared when sending fails or when a
   * response is handled.
   */
  private static PluginCall pendingLoginCall;

  /**
   * This stays null while the app id is missing or the placeholder, so the methods below retry
   * initWxApi before using it.
   */
  private IWXAPI wxApi;
  private String appId;

  @Override
  public void load() {
    super.load();
    instance = this;
    initWxApi();
  }

  private void initWxApi() {
    appId = getContext().getString(R.string.wechat_app_id);
    // The all-zero id is the unconfigured placeholder value.
    if (TextUtils.isEmpty(appId) || "wx0000000000000000".equals(appId)) {
      Log.w(TAG, "WeChat appId is empty or placeholder.");
      wxApi = null;
      return;
    }

    // The third argument turns on signature checking for this instance.
    wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
    wxApi.registerApp(appId);
  }

  @PluginMethod
  public void isInstalled(PluginCall call) {
    // If setup is retried and the id is still unconfigured, wxApi stays null and installed is
    // reported as false.
    if (wxApi == null) {
      initWxApi();
    }
    JSObject ret = new JSObject();
    ret.put("installed", wxApi != null && wxApi.isWXAppInstalled());
    call.resolve(ret);
  }

  @PluginMethod
  public void login(PluginCall call) {
    if (wxApi == null) {
      initWxApi();
    }
    if (TextUtils.isEmpty(appId) || wxApi == null) {
      call.reject("wechat_not_configured");
      return;
    }
    if (!wxApi.isWXAppInstalled()) {
      call.reject("wechat_not_installed");
      return;
    }

    // The check and the set happen under one lock, so two concurrent logins cannot both claim the
    // slot and the second gets wechat_login_in_progress. On success the call is not resolved here;
    // it waits for handleResponse.
    synchronized (LOGIN_LOCK) {
      if (pendingLoginCall != null) {
        call.reject("wechat_login_in_progress");
        return;
      }
      pendingLoginCall = call;
    }

    String scope = call.getString("scope", "snsapi_userinfo");
    String state = call.getString("state");
    if (TextUtils.isEmpty(state)) {
      // When no state is given, the default is a 32-character hex string, a 36-character UUID
      // minus its four hyphens, and it is echoed back in the response.
      state = UUID.randomUUID().toString().replace("-", "");
    }

    SendAuth.Req req = new SendAuth.Req();
    req.scope = scope;
    req.state = state;
    boolean sent = wxApi.sendReq(req);
    // A failed send means no reply will come. The slot is freed before rejecting, otherwise every
    // later login would be refused as in progress.
    if (!sent) {
      synchronized (LOGIN_LOCK) {
        pendingLoginCall = null;
      }
      call.reject("wechat_send_req_failed");
    }
  }

  @PluginMethod
  public void pay(PluginCall call) {
    call.reject("wechat_pay_not_implemented");
  }

  @PluginMethod
  public void shareWebpage(PluginCall call) {
    call.reject("wechat_share_not_implemented");
  }

  /**
   * The entry activity calls this method. If no plugin has loaded yet, the response is dropped.
   */
  public static void handleAuthResponse(BaseResp resp) {
    WeChatPlugin plugin = instance;
    if (plugin == null) {
      return;
    }
    plugin.handleResponse(resp);
  }

  private void handleResponse(BaseResp resp) {
    PluginCall call;
    // The slot is read and cleared under the lock, so each parked call gets exactly one answer and
    // a duplicate response finds null and is ignored.
    synchronized (LOGIN_LOCK) {
      call = pendingLoginCall;
      pendingLoginCall = null;
    }
    if (call == null) {
      return;
    }

    if (resp == null) {
      call.reject("wechat_empty_response");
      return;
    }

    // Success needs both ERR_OK and an auth response. An ERR_OK response of any other type falls
    // through to the generic rejection.
    if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
      SendAuth.Resp authResp = (SendAuth.Resp) resp;
      if (TextUtils.isEmpty(authResp.code)) {
        call.reject("wechat_empty_code");
        return;
      }
      JSObject ret = new JSObject();
      ret.put("code", authResp.code);
      ret.put("state", authResp.state);
      call.resolve(ret);
      return;
    }

    if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      call.reject("wechat_user_cancel");
      return;
    }

    if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
      call.reject("wechat_auth_denied");
      return;
    }

    if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
      call.reject("wechat_unsupported");
      return;
    }

    // Other codes are appended to the message, so errCode -3 gives "wechat_login_failed_-3".
    call.reject("wechat_login_failed_" + resp.errCode);
  }
}
