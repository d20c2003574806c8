/*
 * Receives WeChat's callbacks into the app and passes them on to WeChatPlugin. On creation or a
 * new intent it hands the intent to the WeChat API, which calls onReq or onResp on this activity.
 * Each callback ends in finish, so the activity lives only while a callback is handled.
 */
package com.almetor.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.almetor.app.R;
import com.almetor.app.WeChatPlugin;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  private IWXAPI wxApi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initApi();
    // With no configured id, or an intent WeChat cannot handle, no callback will come, so the
    // activity closes at once.
    if (wxApi == null || !wxApi.handleIntent(getIntent(), this)) {
      finish();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent rather than the one that started
    // the activity.
    setIntent(intent);
    if (wxApi != null) {
      wxApi.handleIntent(intent, this);
      return;
    }
    finish();
  }

  private void initApi() {
    String appId = getString(R.string.wechat_app_id);
    // The all-zero id is the unconfigured placeholder value.
    if (TextUtils.isEmpty(appId) || "wx0000000000000000".equals(appId)) {
      wxApi = null;
      return;
    }
    // Unlike the plugin's instance, this one skips signature checking.
    wxApi = WXAPIFactory.createWXAPI(this, appId, false);
  }

  @Override
  public void onReq(BaseReq req) {
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    // The response is forwarded before finishing so the plugin can settle its pending login call.
    WeChatPlugin.handleAuthResponse(resp);
    finish();
  }
}
