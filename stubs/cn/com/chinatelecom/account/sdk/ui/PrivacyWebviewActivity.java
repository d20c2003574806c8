/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): shows a URL
 * in the webview layout the app gave; its back button closes the page.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;

public class PrivacyWebviewActivity extends Activity {
    public static Intent intent(Context context, AuthPageConfig page, String url) {
        return new Intent(context, PrivacyWebviewActivity.class)
            .putExtra("layout", page.webviewLayoutId)
            .putExtra("goBack", page.webviewGoBackId)
            .putExtra("webview", page.webviewId)
            .putExtra("url", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(intent.getIntExtra("layout", 0));
        findViewById(intent.getIntExtra("goBack", 0)).setOnClickListener(sender -> finish());
        ((WebView) findViewById(intent.getIntExtra("webview", 0))).loadUrl(intent.getStringExtra("url"));
    }
}
