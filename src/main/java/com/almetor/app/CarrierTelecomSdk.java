/*
 * Wraps the Telecom one-tap login SDK in static methods that share one lock, so a pre-login and an
 * authorization never overlap. preLogin sets a busy flag, calls requestPreLogin, and when the SDK
 * answers it clears the flag and posts the parsed JSON to the main thread. authorize takes a new
 * generation number and creates an AuthorizationSession that follows the SDK's auth activity and
 * holds every button click until the agreement is confirmed. It then configures and opens that
 * activity. A result is delivered only while its session and generation are still current, and
 * dismiss advances the generation so late results are dropped.
 */
package com.almetor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.util.Consumer;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the Telecom SDK session; only one pre-login or authorization runs at a time.
 */
public final class CarrierTelecomSdk {
    /**
     * Compared by identity in the result handler and in current(), so a cleared or replaced
     * session stops reacting to clicks and results.
     */
    private static WeakReference<AuthorizationSession> authorization = new WeakReference<>(null);

    private static boolean preLoginBusy;
    private static boolean authBusy;
    /**
     * Incremented by every authorize and every dismiss. Example: authorize gets 1, dismiss moves
     * it to 2, and a late result carrying 1 is ignored and leaves authBusy alone.
     */
    private static long authGeneration;

    private CarrierTelecomSdk() {}

    public static synchronized boolean busy() {
        return preLoginBusy || authBusy;
    }

    public static String privacyUrl() {
        return CtAuth.getCtPrivacyUrl();
    }

    private static synchronized void beginPreLogin() {
        // Busy covers both flags, so a pending pre-login also blocks authorization. Callers get an
        // exception instead of a queued request.
        if (busy()) throw new IllegalStateException("Telecom SDK busy");
        preLoginBusy = true;
    }

    private static synchronized long beginAuthorization() {
        if (busy()) throw new IllegalStateException("Telecom SDK busy");
        authBusy = true;
        return ++authGeneration;
    }

    private static synchronized void finishPreLogin() {
        preLoginBusy = false;
    }

    private static synchronized void finishAuthorization(long generation) {
        // Only the generation that set the flag may clear it, so a stale cleanup arriving after
        // dismiss and a new authorize leaves the newer session busy.
        if (authGeneration == generation) authBusy = false;
    }

    public static void init(Context context, String appId, String appKey) {
        CtAuth.getInstance().init(context, appId, appKey, false);
    }

    public static boolean mobileEnabled() {
        return CtAuth.getInstance().isMobileDataEnabled();
    }

    public static String operator() {
        return CtAuth.getInstance().getOperatorType();
    }

    public static void preLogin(Consumer<JSONObject> callback) {
        beginPreLogin();
        try {
            CtAuth.getInstance().requestPreLogin(null, result -> {
                // The flag is cleared before delivery, so the callback may start another
                // operation.
                finishPreLogin();
                deliver(result, callback);
            });
        } catch (RuntimeException | Error error) {
            // A synchronous throw from the SDK would otherwise leave the flag set forever.
            finishPreLogin();
            throw error;
        }
    }

    public static void authorize(
        Activity activity,
        String apiOrigin,
        boolean wechat,
        boolean defaultChecked,
        Consumer<JSONObject> callback,
        Consumer<String> alternative
    ) {
        // Throws before anything is registered when busy.
        long generation = beginAuthorization();
        // The constructor registers lifecycle callbacks, so every exit path must call dispose.
        AuthorizationSession session =
            new AuthorizationSession(generation, activity, apiOrigin, alternative);
        // Published before the activity opens, so lifecycle callbacks and clicks see the session
        // as current.
        authorization = new WeakReference<>(session);
        try {
            // The password and change-number views always route to session.click with no
            // UiHandler, which means they end in the alternative path and never in the SDK login.
            AuthPageConfig.Builder page = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(wechat ? R.layout.carrier_login : R.layout.carrier_login_no_wechat)
                .setAuthActivityViewIds(
                    R.id.ct_account_nav_goback, R.id.ct_account_desensphone, R.id.ct_account_brand_view,
                    R.id.ct_account_login_btn, R.id.ct_account_login_loading, R.id.ct_account_login_text,
                    R.id.ct_account_other_login_way, R.id.ct_auth_privacy_checkbox,
                    R.id.ct_auth_privacy_text_dynamic)
                .setPrivacyDialogLayoutId(R.layout.ct_account_privacy_dialog_dynamic)
                .setPrivacyDialogViewIds(
                    R.id.ct_account_dialog_privacy_dynamic, R.id.ct_account_dialog_cancel,
                    R.id.ct_account_dialog_confirm)
                .setWebviewActivityLayoutId(R.layout.ct_account_privacy_webview_activity)
                .setWebviewActivityViewIds(
                    R.id.ct_account_webview_goback, R.id.ct_account_progressbar_gradient,
                    R.id.ct_account_webview)
                .setExtendView2(R.id.carrier_password, view -> session.click(view, null, apiOrigin, alternative))
                .setExtendView3(R.id.carrier_change_number, view -> session.click(view, null, apiOrigin, alternative));
            // Only the layout that includes WeChat has this view, so its listener is attached only
            // in that case.
            if (wechat) {
                page.setExtendView1(R.id.carrier_wechat, view -> session.click(view, null, apiOrigin, alternative));
            }

            AuthViewConfig view = new AuthViewConfig.Builder()
                .setPrivacyTextView(R.id.ct_auth_privacy_text_dynamic, protocolText(apiOrigin))
                .setPrivacyCheckBox(
                    R.id.ct_auth_privacy_checkbox,
                    R.drawable.carrier_checkbox,
                    defaultChecked ? 0 : -1)
                .setViewClickListener(
                    R.id.ct_account_login_btn,
                    (sender, handler) -> session.click(sender, handler, apiOrigin, alternative))
                .build();

            CtAuth.getInstance().openAuthActivity(
                activity,
                page.build(),
                view,
                result -> new Handler(Looper.getMainLooper()).post(() -> {
                    // Results that arrive after dismiss or after a newer authorize are dropped
                    // without calling the callback.
                    if (authorization.get() != session || authGeneration != generation) return;
                    session.dispose();
                    authorization.clear();
                    finishAuthorization(generation);
                    deliver(result, callback);
                })
            );
        } catch (RuntimeException | Error error) {
            // Undoes the setup. The reference is cleared only if it still points at this session,
            // and the generation guard keeps a newer flag intact.
            session.dispose();
            if (authorization.get() == session) authorization.clear();
            finishAuthorization(generation);
            throw error;
        }
    }

    /**
     * Combines the app's own agreements from apiOrigin with the Telecom agreement, and its links
     * open in the SDK's webview.
     */
    private static SpannableStringBuilder protocolText(String apiOrigin) {
        return CarrierAgreementText.create(
            apiOrigin,
            "《天翼账号服务与隐私协议》",
            CtAuth.getCtPrivacyUrl(),
            (view, url, mode) -> CtAuth.getInstance().openWebviewActivity(view.getContext(), url, mode)
        );
    }

    /**
     * A null or unparsable text becomes {"result": -1}, so the callback always runs once, on the
     * main thread.
     */
    private static void deliver(String text, Consumer<JSONObject> callback) {
        JSONObject result;
        try {
            result = text == null ? failure() : new JSONObject(text);
        } catch (JSONException ignored) {
            result = failure();
        }
        JSONObject delivered = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(delivered));
    }

    private static JSONObject failure() {
        JSONObject object = new JSONObject();
        try {
            object.put("result", -1);
            return object;
        } catch (JSONException error) {
            // put declares a checked exception, and wrapping it keeps this helper free of a throws
            // clause.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Resets state unconditionally, so it can be called when idle. Advancing the generation makes
     * any pending result of the closed session stale.
     */
    public static synchronized void dismiss() {
        AuthorizationSession session = authorization.get();
        authorization.clear();
        authBusy = false;
        ++authGeneration;
        if (session != null) session.dispose();
        CtAuth.getInstance().finishAuthActivity();
    }

    /**
     * One authorization attempt. committed makes it act at most once, and dispose ends it early.
     */
    private static final class AuthorizationSession implements Application.ActivityLifecycleCallbacks {
        final Application application;
        final long generation;
        final String apiOrigin;
        final Consumer<String> alternative;
        final CarrierAgreementText.Confirmation confirmation = new CarrierAgreementText.Confirmation();

        /**
         * The AuthActivity last seen starting. A confirmation is honoured only if it still belongs
         * to this activity.
         */
        Activity page;
        boolean committed;

        AuthorizationSession(
            long generation, Activity activity, String apiOrigin, Consumer<String> alternative
        ) {
            this.generation = generation;
            this.application = activity.getApplication();
            this.apiOrigin = apiOrigin;
            this.alternative = alternative;
            application.registerActivityLifecycleCallbacks(this);
        }

        void dispose() {
            // Set first, so a confirmation still pending sees current() as false and does nothing.
            committed = true;
            confirmation.dispose();
            page = null;
            application.unregisterActivityLifecycleCallbacks(this);
        }

        boolean current() {
            // Takes the same class lock as begin, finish and dismiss, so all four fields are read
            // consistently.
            synchronized (CarrierTelecomSdk.class) {
                return authorization.get() == this
                    && authBusy
                    && authGeneration == generation
                    && !committed;
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}

        @Override public void onActivityStarted(Activity activity) {
            // Start can fire again, for example after returning from the webview, and each time
            // the listener is set again.
            if (!(activity instanceof AuthActivity) || !current()) return;
            page = activity;
            View other = activity.findViewById(R.id.ct_account_other_login_way);
            // Replaces the listener on this view. Its id matches none of the named kinds, so it
            // maps to "sms".
            if (other != null) other.setOnClickListener(sender ->
                click(sender, null, apiOrigin, alternative));
        }

        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

        @Override public void onActivityDestroyed(Activity activity) {
            // Ends the session without clearing authBusy. That flag waits for the SDK result or
            // for dismiss.
            if (activity == page) dispose();
        }

        void click(View sender, UiHandler login, String apiOrigin, Consumer<String> alternative) {
            if (!current()) return;
            // Only the SDK login button continues the SDK login. Every other button maps to a
            // kind: wechat, password, or "sms" as the fallback.
            boolean proceed = sender.getId() == R.id.ct_account_login_btn;
            String kind = sender.getId() == R.id.carrier_wechat
                ? "wechat"
                : sender.getId() == R.id.carrier_password ? "password" : "sms";
            Activity host = CarrierAgreementText.activity(sender.getContext());
            // A click is ignored when no host activity or checkbox can be found.
            if (host == null) return;
            CheckBox box = host.findViewById(R.id.ct_auth_privacy_checkbox);
            if (box == null) return;
            // The login button shows the Telecom agreement too. The alternatives show only the
            // app's agreements.
            SpannableStringBuilder text = proceed
                ? protocolText(apiOrigin)
                : CarrierAgreementText.appOnly(
                    apiOrigin,
                    (view, url, mode) -> CtAuth.getInstance().openWebviewActivity(view.getContext(), url, mode)
                );
            confirmation.request(host, box.isChecked(), text, () -> current() && page == host, () -> {
                // Checked again because the confirmation may finish after dismiss or after the
                // page has changed.
                if (!current() || page != host) return;
                // Set before acting, so a second confirmation does nothing.
                committed = true;
                if (proceed) {
                    box.setChecked(true);
                    // login is non-null here, because only the login button listener passes a
                    // handler.
                    login.continueExecution();
                } else {
                    alternative.accept(kind);
                }
            });
        }
    }
}
