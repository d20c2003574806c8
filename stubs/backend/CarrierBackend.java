/*
 * Stand-in for the carrier-login SDK's back end and the carrier gateway behind it (sign-in services
 * that can't be had here): a small local HTTP server. It opens SecureHttpClient's envelope (Base64
 * text of the RSA-encrypted nonce and the body AES-encrypted with the nonce, gzip optional) and
 * answers the same way, encrypted with the request's nonce:
 *   api/config     the app key's config (ccToken, ccKey, ccSecret), made once per key;
 *   api/preLogin   the subscriber's masked number and a one-time access code, for a known ccToken;
 *   api/accessCode a one-time access code for login, for a known ccToken;
 *   api/token      the operator's answer for a valid, unused access code.
 * api/log takes plain JSON telemetry and keeps each body it received.
 * Run: java ... backend.CarrierBackend PORT PHONE
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CarrierBackend {
    /** The private half of the key whose public half CcService holds. */
    private static final BigInteger MODULUS = new BigInteger("9c5118da7f1c7602d4d6982f343c7eb0f371f8530d77fe2fa7178b2b6a36b2193bfd79d136148fbdd6205e00b72ce10364b4288c3995d2811cc7ad9a97f0d08068524e04862f52bdfc5733795358d5f1bea7ecec0c8d9f763317446c25cdffba41db5e15fea2e2443a8c63880e8c5f8a8a0cc9121b7653bf31c24a92d56f9bd5", 16);
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger("15ca785c7d3bca77ba93efc324d50a1440dbb272617e48c0fbda1c5c8101fef1e59b005059e9a3e022e980313957d84650d38c937fb39314cc9e496533a92e678047eca4e869b41e4eb5575393c3555bd064277ed19e39247a8e3091d2b3255b7e492bf9eaa2fe6b3300df70492a0b6f5ca64d0dc144ac043219654ce3c44c01", 16);

    private final HttpServer server;
    private final String phone;
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final Map<String, String> appKeys = new HashMap<>();
    private final Set<String> accessCodes = new HashSet<>();
    /** Every telemetry body received, in order. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    private CarrierBackend(int port, String phone) throws IOException {
        this.phone = phone;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/log", exchange -> {
            logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, "{\"res\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/", this::handleEnvelope);
        server.start();
    }

    public static CarrierBackend start(int port, String phone) throws IOException {
        return new CarrierBackend(port, phone);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("carrier back end on port " + args[0] + " for " + args[1]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] aes(int mode, byte[] nonce, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(nonce, "AES"));
        return cipher.doFinal(data);
    }

    private void handleEnvelope(HttpExchange exchange) throws IOException {
        byte[] nonce;
        JSONObject request;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes())));
            byte[] sealedNonce = new byte[in.readInt()];
            in.readFully(sealedNonce);
            byte[] sealedBody = new byte[in.readInt()];
            in.readFully(sealedBody);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT)));
            nonce = rsa.doFinal(sealedNonce);
            byte[] body = aes(Cipher.DECRYPT_MODE, nonce, sealedBody);
            if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception error) {
            send(exchange, 400, ("bad envelope: " + error).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object res = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("key"), request);
        if (res == null) {
            send(exchange, 403, "refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            byte[] reply = new JSONObject().put("res", res).toString().getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, nonce, reply)));
        } catch (Exception error) {
            send(exchange, 500, error.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer for one request, or null to refuse it. */
    private synchronized Object answer(String path, String appKey, JSONObject request) {
        if (path.equals("/api/config")) {
            if (appKey == null || appKey.isEmpty()) return null;
            return configs.computeIfAbsent(appKey, key -> {
                String ccToken = UUID.randomUUID().toString();
                appKeys.put(ccToken, key);
                return new JSONObject(Map.of("ccToken", ccToken,
                    "ccKey", "ck-" + UUID.randomUUID(), "ccSecret", UUID.randomUUID().toString()));
            });
        }
        if (path.equals("/api/token")) {
            return accessCodes.remove(request.optString("accessCode")) ? UUID.randomUUID().toString() : null;
        }
        String key = appKeys.get(request.optString("ccToken"));
        if (key == null || !(path.equals("/api/preLogin") || path.equals("/api/accessCode"))) return null;
        String accessCode = UUID.randomUUID().toString().replace("-", "");
        accessCodes.add(accessCode);
        return new JSONObject(Map.of("securityPhone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4),
            "accessCode", accessCode, "operator", "CUCC", "appId", key,
            "expireTime", System.currentTimeMillis() + 600_000L, "traceId", UUID.randomUUID().toString()));
    }
}
