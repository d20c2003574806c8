/*
 * Stand-in for China Telecom's login SDK (a sign-in service that can't be had here): the privacy
 * text, the checkbox and the click listeners of the auth page.
 */
package cn.com.chinatelecom.account.sdk;

import android.util.SparseArray;

import cn.com.chinatelecom.account.sdk.inter.ViewClickListener;

public final class AuthViewConfig {
    public int privacyTextId, checkBoxId, checkBoxDrawable;
    public CharSequence privacyText;
    /** 0 shows the box checked, -1 unchecked. */
    public int checkBoxState;
    /** Listeners by view id. */
    public final SparseArray<ViewClickListener> clickListeners = new SparseArray<>();

    private AuthViewConfig() {}

    public static final class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setPrivacyTextView(int viewId, CharSequence text) {
            config.privacyTextId = viewId;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyCheckBox(int viewId, int drawable, int state) {
            config.checkBoxId = viewId;
            config.checkBoxDrawable = drawable;
            config.checkBoxState = state;
            return this;
        }

        public Builder setViewClickListener(int viewId, ViewClickListener listener) {
            config.clickListeners.put(viewId, listener);
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
