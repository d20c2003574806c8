/*
 * Tests the CarrierLogin plugin end to end under Robolectric. Before each test, start grants
 * READ_PHONE_STATE, sets a line number and a SIM operator, builds MainActivity and calls init with
 * an app id and key. The call helper idles the main looper after each call, so answers posted
 * there have settled when it returns. The page helper starts a login and builds the auth activity
 * the plugin launched, so tests can click its views. The SDK's state is static, so reset dismisses
 * it after each test; the Unicom test runs its own local back end and stops it when done.
 */
package com.almetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import backend.CarrierBackend;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.quaretec.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The CarrierLogin plugin as the app's JavaScript calls it, on a China Telecom SIM unless said. */
@RunWith(RobolectricTestRunner.class)
public class CarrierLoginPluginTest {
    private MainActivity main;
    /**
     * The init call made in start, kept so tests can read what it resolved.
     */
    private PluginCall init;
    /**
     * The latest login call made by page. Each page call replaces it, so a test that still needs
     * an earlier call must copy it first.
     */
    private PluginCall login;

    @Before
    public void start() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The masked numbers below come from this line: 138****5678 keeps the first three and the
        // last four digits of 13812345678.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613812345678");
        // With SIM 46003, init reports operator CT; other tests switch the SIM before their calls.
        sim("46003");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Unicom test calls init a second time with its own app key and secret.
        init = call("init", "{telecomAppId: 'id', telecomAppKey: 'key'}");
    }

    @After
    public void reset() {
        // The SDK's state is static and outlives the test.
        CarrierTelecomSdk.dismiss();
    }

    // Jobs

    @Test
    public void initAndPreLoginReadTheSim() throws JSONException {
        assertEquals("CT", init.getResult().getString("operator"));
        assertTrue(init.getResult().getBoolean("mobileEnabled"));
        JSObject result = call("preLogin", "{}").getResult();
        assertEquals(0, result.getInt("result"));
        assertEquals("138****5678", result.getJSONObject("data").getString("number"));
        // The pre-login answer carries the same privacy URL that the SDK exposes statically.
        assertEquals(CarrierTelecomSdk.privacyUrl(), result.getString("privacyUrl"));
    }

    @Test
    public void uncheckedLoginAsksThenResolvesTheLogin() throws JSONException {
        // With defaultChecked false, the login button does not finish the login by itself: it
        // opens a confirmation dialog, and confirming it checks the box and resolves the login.
        AuthActivity page = page(false);
        assertEquals("138****5678", ((TextView) page.findViewById(R.id.ct_account_desensphone)).getText().toString());
        page.findViewById(R.id.ct_account_login_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ct_account_dialog_confirm).performClick();
        // The login's result arrives through the main looper after the confirm click, so the
        // looper is idled before the result is read.
        idle();
        assertEquals(0, login.getResult().getInt("result"));
        assertFalse(login.getResult().getJSONObject("data").getString("accessCode").isEmpty());
        assertTrue(((CheckBox) page.findViewById(R.id.ct_auth_privacy_checkbox)).isChecked());
        assertTrue(page.isFinishing());
    }

    @Test
    public void otherButtonsResolveTheirKind() throws JSONException {
        // Buttons and expected kinds are paired by index. The change-number button and the SDK's
        // other-way button both resolve as sms.
        int[] buttons = {
            R.id.carrier_password, R.id.carrier_change_number, R.id.carrier_wechat, R.id.ct_account_other_login_way};
        String[] kinds = {"password", "sms", "wechat", "sms"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round opens a fresh, checked page because the click resolves that login;
            // dismiss then closes the page before the next round.
            page(true).findViewById(buttons[i]).performClick();
            assertEquals(kinds[i], login.getResult().getString("alternative"));
            call("dismiss", "{}");
        }
    }

    @Test
    public void dismissClosesThePageAndDropsItsLateResult() throws JSONException {
        AuthActivity old = page(true);
        // Kept because the next page call replaces login.
        PluginCall first = login;
        assertTrue(call("dismiss", "{}").isSettled());
        assertTrue(old.isFinishing());
        AuthActivity page = page(true);
        // A back press on the dismissed page, arriving after a new page is open, must settle
        // neither the old login nor the new one.
        old.onBackPressed();
        idle();
        assertFalse(first.isSettled());
        assertFalse(login.isSettled());
        page.onBackPressed();
        idle();
        // Only the back press on the current page resolves its login, with result 80200.
        assertEquals(80200, login.getResult().getInt("result"));
    }

    @Test
    public void unicomResolvesTheQuaretecJson() throws Exception {
        // Starts the local back end on the port from the app's com.quaretec.SERVER setting and
        // clears the SDK's per-process state. The finally block stops it so the port is free for
        // later tests.
        CarrierBackend backend = Backend.start(main);
        try {
            // Under SIM 46001, the calls answer in the quaretec JSON shape (resultCode,
            // securityPhone, token) instead of the result and data shape.
            sim("46001");
            call("init", "{quaretecAppId: 'app-key', quaretecAppKey: 'app-secret'}");
            PluginCall preLogin = call("preLogin", "{}");
            // These calls wait on HTTP, so a single idle is not enough; idleUntil keeps idling for
            // up to ten seconds.
            Backend.idleUntil(preLogin::isSettled);
            assertEquals("OK", preLogin.getResult().getString("resultCode"));
            // 138****8000 is the back end's phone number, 13800138000, with only the first three
            // and last four digits kept.
            assertEquals("138****8000", preLogin.getResult().getString("securityPhone"));
            PluginCall unicomLogin = call("login", "{}");
            Backend.idleUntil(unicomLogin::isSettled);
            // The token begins with the ccKey the back end issued, and every ccKey it makes starts
            // with ck-.
            assertTrue(unicomLogin.getResult().getString("token").startsWith("ck-"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void otherOperatorsReject() throws JSONException {
        // SIM 46000 is reported as CM, which neither preLogin nor login accepts, even when an
        // apiOrigin is given.
        sim("46000");
        assertEquals("unsupported operator: CM", call("preLogin", "{}").getErrorMessage());
        assertEquals("unsupported operator: CM",
            call("login", "{apiOrigin: 'https://api.example'}").getErrorMessage());
    }

    // Rules

    @Test
    public void busySdkRejects() throws JSONException {
        // This call is made without idling, so it is still running when the second preLogin
        // arrives and is rejected as busy. The idle inside that second call then lets the first
        // one resolve.
        PluginCall first = main.call("CarrierLogin", "preLogin", new JSObject());
        assertEquals("busy", call("preLogin", "{}").getErrorMessage());
        assertEquals(0, first.getResult().getInt("result"));
        // An open auth page also keeps the SDK busy.
        page(true);
        assertEquals("busy", call("preLogin", "{}").getErrorMessage());
    }

    @Test
    public void cancelOrDismissEndsTheConfirmation() throws JSONException {
        AuthActivity page = page(false);
        // On an unchecked page, the password button also asks for confirmation first.
        page.findViewById(R.id.carrier_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ct_account_dialog_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        page.findViewById(R.id.carrier_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // dismiss closes an open confirmation along with the page, and a confirm clicked
        // afterwards settles nothing.
        call("dismiss", "{}");
        assertFalse(dialog.isShowing());
        dialog.findViewById(R.id.ct_account_dialog_confirm).performClick();
        assertFalse(login.isSettled());
    }

    @Test
    public void agreementTitlesOpenTheirPages() {
        List<String> opened = new ArrayList<>();
        // The listener records the URL of each span that is clicked, in the order the spans are
        // returned.
        CharSequence text = CarrierAgreementText.create(
            "https://api.example/", "《T》", "https://t.example", (view, url, mode) -> opened.add(url));
        assertEquals("我已阅读并同意《用户协议》、《隐私政策》和《T》", text.toString());
        // A null view is enough here because the listener only records the URL.
        for (ClickableSpan span : ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(null);
        }
        // The first two URLs are the api origin followed by agreement/user and agreement/privacy;
        // the extra title opens its own URL as given.
        assertEquals(List.of("https://api.example/agreement/user", "https://api.example/agreement/privacy",
            "https://t.example"), opened);
        // No activity is found for the application context.
        assertNull(CarrierAgreementText.activity(RuntimeEnvironment.getApplication()));
    }

    /**
     * Only the SIM operator changes; the permission and line number set in start remain.
     */
    private void sim(String operator) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    /**
     * Idles the main looper once, so answers posted there during the call have settled when it
     * returns.
     */
    private PluginCall call(String method, String data) throws JSONException {
        PluginCall call = main.call("CarrierLogin", method, new JSObject(data));
        idle();
        return call;
    }

    /** Logs in and opens the auth page it asks for. */
    private AuthActivity page(boolean checked) throws JSONException {
        // Every login made here uses the same api origin and enables the wechat button; only
        // defaultChecked varies.
        login = call("login", "{apiOrigin: 'https://api.example', wechat: true, defaultChecked: " + checked + "}");
        // The page is built from the intent the plugin started from MainActivity.
        // getNextStartedActivity takes that intent off the queue, so each intent serves one page.
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        // Runs the tasks the main looper already holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
