/*
 * The agreement text of the carrier login page: the app's own 《用户协议》 and 《隐私政策》, pages under
 * the API origin, and for the Telecom login button the carrier's agreement too. Each title is a
 * link that opens through the opener given. Confirmation asks for the agreement in a dialog when
 * the page's box is not checked.
 */
package com.almetor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public final class CarrierAgreementText {
    private static final String USER_PATH = "/agreement/user";
    private static final String PRIVACY_PATH = "/agreement/privacy";

    /** Opens an agreement page; mode 0 is the full-screen page, the only form the app uses. */
    public interface Opener {
        void open(View view, String url, int mode);
    }

    /** Read when the dialog is confirmed (java.util.function needs API 24, the app runs from 22). */
    public interface Condition {
        boolean holds();
    }

    private CarrierAgreementText() {}

    /** The app's agreements and the named one: "我已阅读并同意《用户协议》、《隐私政策》和name". */
    public static SpannableStringBuilder create(
        String apiOrigin, String name, String url, Opener opener
    ) {
        SpannableStringBuilder text = app(apiOrigin, "、", opener).append("和");
        return link(text, name, url, opener);
    }

    /** "我已阅读并同意《用户协议》和《隐私政策》". */
    public static SpannableStringBuilder appOnly(String apiOrigin, Opener opener) {
        return app(apiOrigin, "和", opener);
    }

    private static SpannableStringBuilder app(String apiOrigin, String joint, Opener opener) {
        String origin = apiOrigin.endsWith("/") ? apiOrigin.substring(0, apiOrigin.length() - 1) : apiOrigin;
        SpannableStringBuilder text = new SpannableStringBuilder("我已阅读并同意");
        link(text, "《用户协议》", origin + USER_PATH, opener).append(joint);
        return link(text, "《隐私政策》", origin + PRIVACY_PATH, opener);
    }

    private static SpannableStringBuilder link(
        SpannableStringBuilder text, String title, String url, Opener opener
    ) {
        int start = text.length();
        text.append(title).setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                opener.open(widget, url, 0);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
    public static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** At most one dialog at a time; a new request replaces the open one. */
    public static final class Confirmation {
        private Dialog dialog;

        /** Runs action at once when checked; otherwise on confirm, if stillValid holds then. */
        public void request(
            Activity host, boolean checked, CharSequence text, Condition stillValid, Runnable action
        ) {
            if (checked) {
                action.run();
                return;
            }
            dispose();
            Dialog asking = new Dialog(host);
            asking.requestWindowFeature(Window.FEATURE_NO_TITLE);
            asking.setContentView(R.layout.ct_account_privacy_dialog_dynamic);
            TextView message = asking.findViewById(R.id.ct_account_dialog_privacy_dynamic);
            message.setText(text);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            asking.findViewById(R.id.ct_account_dialog_cancel).setOnClickListener(view -> dispose());
            asking.findViewById(R.id.ct_account_dialog_confirm).setOnClickListener(view -> {
                dispose();
                if (stillValid.holds()) action.run();
            });
            dialog = asking;
            asking.show();
        }

        public void dispose() {
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
    }
}
