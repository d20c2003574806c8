/*
 * An exception that carries an integer code alongside its message and optional cause, and can
 * render all three as a JSON string through JsonUtil.
 */
package com.quaretec;

import android.text.TextUtils;

import com.dravatra.impl.JsonUtil;

import java.util.HashMap;

public class QuaretecException extends Exception {

  protected int code;

  public QuaretecException(int code, String message) {
    super(message);
    this.code = code;
  }

  public QuaretecException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Always writes code and message, and adds detail only when the cause has a non-empty message.
   * Any failure while building or serialising the JSON yields an empty string instead of throwing.
   */
  public String toJSon() {
    try {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("code", code);
      map.put("message", getMessage());
      Throwable cause = getCause();
      if (cause != null) {
        String detail = cause.getMessage();
        if (!TextUtils.isEmpty(detail)) {
          map.put("detail", detail);
          return JsonUtil.toJson(map);
        }
      }

      return JsonUtil.toJson(map);
    } catch (Throwable e) {
      return "";
    }
  }
}
