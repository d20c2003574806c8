/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): told of a
 * click on an auth-page view; the handler goes on with the login.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface ViewClickListener {
    void onClick(View sender, UiHandler handler);
}
