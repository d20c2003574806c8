/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): the layouts and
 * view ids of the auth page and the privacy webview, and the extend views' listeners.
 */
package cn.com.chinatelecom.account.sdk;

import android.util.SparseArray;
import android.view.View;

public final class AuthPageConfig {
    public int layoutId, goBackId, numberId, loginButtonId;
    public int webviewLayoutId, webviewGoBackId, webviewId;
    /** Listeners by view id. */
    public final SparseArray<View.OnClickListener> extendViews = new SparseArray<>();

    private AuthPageConfig() {}

    public static final class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int layoutId) {
            config.layoutId = layoutId;
            return this;
        }

        /**
         * The brand, loading, login-text and other-way views stay as the app's layout has them; the
         * checkbox and privacy text are taken from AuthViewConfig.
         */
        public Builder setAuthActivityViewIds(
            int goBack, int number, int brand, int loginButton, int loading, int loginText,
            int otherWay, int checkBox, int privacyText
        ) {
            config.goBackId = goBack;
            config.numberId = number;
            config.loginButtonId = loginButton;
            return this;
        }

        /** The stand-in asks nothing itself: the app's own dialog does, so these are not kept. */
        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyText, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            config.webviewLayoutId = layoutId;
            return this;
        }

        /** The progress bar stays as the layout has it. */
        public Builder setWebviewActivityViewIds(int goBack, int progressBar, int webview) {
            config.webviewGoBackId = goBack;
            config.webviewId = webview;
            return this;
        }

        public Builder setExtendView1(int viewId, View.OnClickListener listener) {
            config.extendViews.put(viewId, listener);
            return this;
        }

        public Builder setExtendView2(int viewId, View.OnClickListener listener) {
            config.extendViews.put(viewId, listener);
            return this;
        }

        public Builder setExtendView3(int viewId, View.OnClickListener listener) {
            config.extendViews.put(viewId, listener);
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
