/*
 * Tests the quaretec SDK directly against the local back end. setUp starts the back end, which
 * also clears the SDK's per-process state, then puts in a 46001 SIM, initialises the SDK with the
 * app key and secret, and grants the policy. Each request reports through a callback that stores
 * either the LoginResult or the QuaretecException in one AtomicReference. await idles the main
 * looper until that reference is set. tearDown stops the back end so its port is free for the next
 * test.
 */
package com.quaretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.util.Base64;

import backend.CarrierBackend;

import com.dravatra.impl.CcService;
import com.dravatra.impl.ErrorCode;
import com.dravatra.impl.RequestSender;
import com.dravatra.impl.VerifyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class QuaretecTest {
    private Application app;
    private String server;
    private CarrierBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The back end's base URL from the app's meta-data; api paths are appended to it directly.
        server = Backend.url(app);
        backend = Backend.start(app);
        sim("46001");
        Quaretec.init(app, "app-key", "app-secret");
        Quaretec.submitPolicyGrantResult(true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void sim(String operator) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    /**
     * Returns null if nothing was set within the ten seconds idleUntil allows, and callers then
     * fail on that null.
     */
    private static Object await(AtomicReference<Object> answer) throws InterruptedException {
        Backend.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Both outcomes go into the same reference, so callers tell them apart by casting.
     */
    private static OperationCallback<LoginResult> into(AtomicReference<Object> answer) {
        return new OperationCallback<LoginResult>() {
            @Override public void onComplete(LoginResult result) { answer.set(result); }
            @Override public void onFailure(QuaretecException exception) { answer.set(exception); }
        };
    }

    private static Object preLogin() throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        Quaretec.preLogin(into(answer));
        return await(answer);
    }

    @Test
    public void preLoginAnswersTheMaskedNumberThenReplaysItWithoutTheServer() throws Exception {
        assertEquals("138****8000", ((LoginResult) preLogin()).securityPhone);
        // With the back end stopped, a second preLogin still answers the same number, so the SDK
        // answers it from the earlier result.
        backend.stop();
        assertEquals("138****8000", ((LoginResult) preLogin()).securityPhone);
    }

    @Test
    public void loginAnswersATokenBuiltFromTheServersAnswer() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        Quaretec.login(into(answer));
        // The token has three dot-separated parts: the ccKey, a Base64url JSON payload, and a
        // third part.
        String[] token = ((LoginResult) await(answer)).token.split("\\.");
        assertEquals(3, token.length);
        assertTrue(token[0].startsWith("ck-"));
        JSONObject payload = new JSONObject(new String(Base64.decode(token[1], Base64.URL_SAFE), "utf-8"));
        // 36 and 32 are the lengths of a UUID with and without dashes, the forms the back end uses
        // for its token answer and its access codes.
        assertEquals(36, payload.getString("ccRet").length());
        assertEquals(32, payload.getString("accessCode").length());
    }

    private static int failureCode() throws InterruptedException {
        // The task holds the last outcome, so without this reset preLogin could replay it instead
        // of failing anew.
        VerifyManager.getTask(true).reset();
        return ((QuaretecException) preLogin()).getCode();
    }

    @Test
    public void eachFailureAnswersItsOwnCode() throws Exception {
        Quaretec.submitPolicyGrantResult(false);
        assertEquals(ErrorCode.C_MOB_PRIVACY_NOT_ACCEPTED_ERROR.getCode(), failureCode());
        Quaretec.submitPolicyGrantResult(true);
        sim("46000");
        assertEquals(ErrorCode.C_UNSUPPORTED_OPERATOR.getCode(), failureCode());
        sim("46001");
        // The countdown answers first; the fetch that comes later is dropped.
        Quaretec.setTimeout(1);
        assertEquals(ErrorCode.C_ONE_KEY_OBTAIN_CU_OPERATOR_ACCESS_CODE_ERR.getCode(), failureCode());
        Quaretec.setTimeout(5000);
        backend.stop();
        // Stopping the back end is not enough on its own: the refresh drops the config fetched
        // earlier, so preLogin must fetch it again and fails with a config error.
        CcService.getInstance().refresh();
        assertEquals(ErrorCode.C_CONFIG_ERROR.getCode(), failureCode());
    }

    @Test
    public void logRecordsReachTheLogEndpoint() throws Exception {
        preLogin();
        // Log records are not sent as part of the preLogin answer, so this polls the back end's
        // received bodies for up to five seconds (500 rounds of 10 ms).
        for (int i = 0; i < 500 && !String.join("", backend.logs).contains("\"method\":\"preVerify\""); i++) {
            Thread.sleep(10);
        }
        String logs = String.join("", backend.logs);
        assertTrue(logs, logs.contains("\"method\":\"preVerify\""));
        // The message argument prints every received log body if the assertion fails.
        assertTrue(logs, logs.contains("\"appkey\":\"app-key\""));
    }

    @Test
    public void encryptedEnvelopeRoundTripsAndRefusalsThrowTheirStatus() throws Throwable {
        RequestSender sender = new RequestSender(1024, modulus(), "10001");
        HashMap<String, Object> config = sender.request(server + "api/config", new HashMap<>(), true);
        // A ccToken is a UUID string, 36 characters long, created once per app key.
        assertEquals(36, ((String) config.get("ccToken")).length());
        HashMap<String, Object> body = new HashMap<>();
        body.put("accessCode", "never-issued");
        try {
            // This access code was never issued, so the back end answers 403 and request throws
            // with a JSON message that carries the status.
            sender.request(server + "api/token", body, false);
            throw new AssertionError("refused request answered");
        } catch (Throwable refused) {
            assertEquals(403, new JSONObject(refused.getMessage()).getInt("status"));
        }
    }

    /**
     * Reads CcService's private static MODULUS by reflection, so the sender encrypts to the key
     * whose private half the back end holds.
     */
    private static String modulus() throws Exception {
        Field field = CcService.class.getDeclaredField("MODULUS");
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
