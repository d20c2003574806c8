/*
 * Static entry points forward to VerifyManager: init passes the context and credentials, and
 * setTimeout and submitPolicyGrantResult each pass a single value. login and preLogin wrap the
 * caller's OperationCallback<LoginResult> in a Callback<LoginData>. Underlying errors are
 * rewrapped as QuaretecException, keeping code, message and cause. Successful data is copied field by
 * field into a LoginResult before onComplete is called.
 */
package com.quaretec;

import android.content.Context;

import com.dravatra.impl.Callback;
import com.dravatra.impl.ImplException;
import com.dravatra.impl.LoginData;
import com.dravatra.impl.VerifyManager;

public class Quaretec {

  /**
   * Returns null when e is null, so onFailure can receive a null exception.
   */
  private static QuaretecException convertException(ImplException e) {
    QuaretecException result = null;
    if (e != null) {
      int code = e.getCode();
      String message = e.getMessage();
      Throwable cause = e.getCause();
      result = new QuaretecException(code, message, cause);
    }

    return result;
  }

  public static void init(Context context, String appKey, String appSecret) {
    VerifyManager.init(context, appKey, appSecret);
  }

  public static void login(final OperationCallback<LoginResult> callback) {
    // A null callback makes the call a no-op, and no verification is started.
    if (callback == null) {
      return;
    }

    VerifyManager.verify(new Callback<LoginData>() {
      @Override
      public void onFailure(ImplException e) {
        QuaretecException ex = convertException(e);
        callback.onFailure(ex);
      }
      @Override
      public void onSuccess(LoginData data) {
        // The seven LoginData getters feed the LoginResult constructor positionally, so their
        // order must match its parameter order.
        LoginResult result = new LoginResult(
            data.getToken(),
            data.getOperator(),
            data.getSecurityPhone(),
            data.getExpireTime(),
            data.getAppId(),
            data.getAuthCode(),
            data.getTraceId()
        );
        callback.onComplete(result);
      }
    });
  }

  public static void preLogin(final OperationCallback<LoginResult> callback) {
    // Same guard and mapping as login, but the request goes through VerifyManager.preVerify.
    if (callback == null) {
      return;
    }

    VerifyManager.preVerify(new Callback<LoginData>() {
      @Override
      public void onFailure(ImplException e) {
        QuaretecException ex = convertException(e);
        callback.onFailure(ex);
      }
      @Override
      public void onSuccess(LoginData data) {
        LoginResult result = new LoginResult(
            data.getToken(),
            data.getOperator(),
            data.getSecurityPhone(),
            data.getExpireTime(),
            data.getAppId(),
            data.getAuthCode(),
            data.getTraceId()
        );
        callback.onComplete(result);
      }
    });
  }

  public static void setTimeout(long timeoutMillis) {
    VerifyManager.setTimeoutMillis(timeoutMillis);
  }

  public static void submitPolicyGrantResult(boolean agreed) {
    // The agreed flag is handed unchanged to VerifyManager.submitPolicyGrantResult.
    VerifyManager.submitPolicyGrantResult(agreed);
  }

}
