/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): the auth page.
 * It shows the app's layout with the masked number, the privacy text and the checkbox, wires the
 * extend views and hands login-button clicks to the app's listener. It answers openAuthActivity's
 * listener once: the login result when the login goes on, a cancel result on back.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.ResultListener;
import cn.com.chinatelecom.account.sdk.inter.ViewClickListener;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class AuthActivity extends Activity {
    /** The page asked for last; the activity created next takes it. */
    private static Request next;
    private static WeakReference<AuthActivity> shown = new WeakReference<>(null);

    private Request request;

    public static Intent intent(
        Context context, AuthPageConfig page, AuthViewConfig view, String number, ResultListener listener
    ) {
        next = new Request(page, view, number, listener);
        return new Intent(context, AuthActivity.class);
    }

    public static void finishShown() {
        AuthActivity activity = shown.get();
        if (activity != null) activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = next;
        next = null;
        // Created again without a request (after the process died), the page has nobody to answer.
        if (request == null) {
            finish();
            return;
        }
        shown = new WeakReference<>(this);
        AuthPageConfig page = request.page;
        AuthViewConfig view = request.view;
        setContentView(page.layoutId);
        ((TextView) findViewById(page.numberId)).setText(request.number);
        TextView privacy = findViewById(view.privacyTextId);
        privacy.setText(view.privacyText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        CheckBox box = findViewById(view.checkBoxId);
        box.setButtonDrawable(view.checkBoxDrawable);
        box.setChecked(view.checkBoxState == 0);
        for (int i = 0; i < page.extendViews.size(); i++) {
            View extend = findViewById(page.extendViews.keyAt(i));
            if (extend != null) extend.setOnClickListener(page.extendViews.valueAt(i));
        }
        findViewById(page.goBackId).setOnClickListener(sender -> onBackPressed());
        findViewById(page.loginButtonId).setOnClickListener(sender -> {
            ViewClickListener listener = view.clickListeners.get(sender.getId());
            if (listener == null) login();
            else listener.onClick(sender, this::login);
        });
    }

    private void login() {
        request.answer("{\"result\":0,\"msg\":\"success\",\"data\":{\"accessCode\":\""
            + UUID.randomUUID().toString().replace("-", "") + "\"}}");
        finish();
    }

    @Override
    public void onBackPressed() {
        if (request != null) request.answer("{\"result\":80200,\"msg\":\"cancel\"}");
        super.onBackPressed();
    }

    private static final class Request {
        final AuthPageConfig page;
        final AuthViewConfig view;
        final String number;
        final ResultListener listener;
        boolean answered;

        Request(AuthPageConfig page, AuthViewConfig view, String number, ResultListener listener) {
            this.page = page;
            this.view = view;
            this.number = number;
            this.listener = listener;
        }

        void answer(String result) {
            if (answered) return;
            answered = true;
            listener.onResult(result);
        }
    }
}
