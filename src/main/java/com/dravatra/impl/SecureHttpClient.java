/*
 * Sends HTTP GET and POST requests over HttpURLConnection and, for POSTs, can wrap a JSON body in
 * a nonce-based encrypted envelope and decrypt the reply. The public entry points (requestText,
 * getRaw, postForm, postJson, postEncrypted) build the URL, headers and body, then all go through
 * doRequest. doRequest opens the connection with openConnection and either returns the whole
 * response body or throws on any status other than 200. HTTPS connections check server chains with
 * SystemTrustHandler, a proxied X509TrustManager backed by the system trust store and the
 * request's host name. Only the encrypting path uses the instance fields, so postEncrypted needs
 * an object built with the three-argument constructor.
 */
package com.dravatra.impl;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Encapsulates HTTP calls with optional encrypted payloads and request signing.
 */
public class SecureHttpClient {

	/**
	 * Set only by the three-argument constructor and used by encryptPayload to encrypt the nonce;
	 * it stays null after the no-argument constructor.
	 */
	private KeyCipher keyCipher;

	private BigInteger rsaModulus;

	private BigInteger rsaExponent;

	/** The timeouts of a request that names none. */
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 40000;

	public SecureHttpClient() {
	}

	/**
	 * Both strings are parsed as base-16 numbers, so "ff" becomes 255, and a string that is not
	 * hex throws NumberFormatException.
	 */
	public SecureHttpClient(int keySize, String modulusHex, String exponentHex) {
		keyCipher = new KeyCipher(keySize);
		rsaModulus = new BigInteger(modulusHex, 16);
		rsaExponent = new BigInteger(exponentHex, 16);
	}

	/**
	 * For a JSON content type the query map is serialized as JSON, appended after "?" without
	 * URL-encoding, and also sets the Content-Type header. Any other type gives an encoded
	 * key=value string, and "?" is added only if that string is non-empty. The timeouts are passed
	 * through, while the redirect flag and handler are not read here.
	 */
	public static String requestText(boolean isGet, String apiUrl, HashMap<String, String> query, HashMap<String, String> headers, String contentType, boolean followRedirects, int connectTimeout, int readTimeout, Object uiHandler)
			throws Throwable {
		String url = apiUrl;
		if (query != null) {
			if ("application/json".equals(contentType)) {
				url += "?" + JsonUtil.toJson(query);
				if (headers == null) {
					headers = new HashMap<String, String>();
				}
				headers.put("Content-Type", contentType);
			} else {
				String qs = toQueryString(query);
				if (!qs.isEmpty()) {
					url += "?" + qs;
				}
			}
		}
		// The response bytes are decoded as UTF-8, so a response in another charset will not come
		// out as the server meant it.
		return new String(doRequest(isGet, url, headers, null, false, connectTimeout, readTimeout), "UTF-8");
	}

	/**
	 * Returns an unconnected connection with PATCH added to its allowed methods where reflection
	 * permits, keep-alive turned off for the whole process, and, for HTTPS, a TLS context that
	 * uses SystemTrustHandler and strict host name checking.
	 */
	private static HttpURLConnection openConnection(String urlStr) throws Throwable {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// Add PATCH to the request methods the connection accepts, via reflection
		String fieldName = "methodTokens";
		Object tokensObj = null;
		boolean isStaticField = false;
		try {
			// First tries an instance field on the connection object; any failure is swallowed and
			// leaves tokensObj null so that the static fallback is tried.
			tokensObj = ReflectUtil.getField(conn, fieldName, false);
		} catch (Throwable ignored) {
		}
		if (tokensObj == null) {
			fieldName = "PERMITTED_USER_METHODS";
			try {
				// Fallback: a static field on HttpURLConnection itself, so the later write must
				// target the class and not the instance, which is what isStaticField records.
				tokensObj = ReflectUtil.getField(HttpURLConnection.class, fieldName, true);
				isStaticField = true;
			} catch (Throwable ignored) {
			}
		}
		if (tokensObj != null) {
			String[] tokens = (String[]) tokensObj;
			// Copies the existing tokens into an array one longer and puts PATCH last, e.g. {GET,
			// POST} becomes {GET, POST, PATCH}.
			String[] extendedTokens = new String[tokens.length + 1];
			System.arraycopy(tokens, 0, extendedTokens, 0, tokens.length);
			extendedTokens[tokens.length] = "PATCH";
			try {
				Object target = conn;
				if (isStaticField) {
					target = HttpURLConnection.class;
				}
				ReflectUtil.setField(target, fieldName, extendedTokens, isStaticField);
			} catch (Throwable ignored) {
			}
		}
		
		// This is a JVM-wide system property, so it also turns off keep-alive for every other
		// connection in the process.
		System.setProperty("http.keepAlive", "false");
		
		if (conn instanceof HttpsURLConnection) {
			X509HostnameVerifier verifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
			HttpsURLConnection sconn = (HttpsURLConnection) conn;
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] tms = new TrustManager[0];
			try {
				Object tm = createTrustProxy(sconn.getURL().getHost());
				// If building the proxy fails, tms stays an empty array and the TLS context is set
				// up without this handler.
				tms = new TrustManager[] { (TrustManager) tm };
			} catch (Throwable e) {
			}
			sslContext.init(null, tms, new SecureRandom());
			javax.net.ssl.SSLSocketFactory factory = sslContext.getSocketFactory();
			sconn.setSSLSocketFactory(factory);
			sconn.setHostnameVerifier(verifier);
		}
		// These defaults are overridden in doRequest by the caller's timeouts once the headers are
		// set.
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/**
	 * Two random longs written big-endian give a 16-byte nonce, which postEncrypted uses both to
	 * build the request envelope and to decrypt the reply.
	 */
	public static byte[] generateNonce() throws Throwable {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			SecureRandom rand = new SecureRandom();
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeLong(rand.nextLong());
			dos.writeLong(rand.nextLong());
			dos.flush();
			return baos.toByteArray();
		} finally {
			StreamUtil.closeQuietly(dos, baos);
		}
	}

	public static byte[] request(boolean isGet, String apiUrl, HashMap<String, String> headers, byte[] bodyData, boolean skipBodySignature) throws Throwable {
		// Uses the same default timeouts that openConnection sets.
		return doRequest(isGet, apiUrl, headers, bodyData, skipBodySignature, CONNECT_TIMEOUT, READ_TIMEOUT);
	}
	
	private static byte[] doRequest(boolean isGet, String apiUrl, HashMap<String, String> headers, byte[] bodyData, boolean skipBodySignature, int connectTimeout, int readTimeout) throws Throwable {
		ErrorReporter.getInstance().log("[REQ]URL -- " + apiUrl + "\nHEADER -- " + headers);
		DataOutputStream dos = null;
		ByteArrayOutputStream bao = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		try {
			conn = openConnection(apiUrl);
			if (isGet) {
				conn.setRequestMethod("GET");
			} else {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// When skipBodySignature is false the body is sent as application/octet-stream
				// with the app-key prefix written below; callers passing true supply their own
				// Content-Type.
				if (!skipBodySignature) {
					conn.setRequestProperty("Content-Type", "application/octet-stream");
				}
			}
			// Caller headers are applied after the default Content-Type, so a header with the same
			// name replaces it.
			if ((headers != null) && (!headers.isEmpty())) {
				Iterator<Entry<String, String>> it = headers.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			// content
			if (!isGet) {
				BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
				if (skipBodySignature) {
					try {
						bos.write(bodyData);
						bos.flush();
					} finally {
						StreamUtil.closeQuietly(bos);
					}
				} else {
					// Body is prefixed with the length and bytes of the app key
					try {
						// Framing: a 4-byte big-endian length, the UTF-8 app key, then the body.
						// For key "abc" the body is preceded by 00 00 00 03 61 62 63. A null key
						// gives length 0 and no key bytes.
						String appKey = SdkManager.getAppKey();
						if (appKey == null) {
							appKey = "";
						}
						byte[] idBytes = appKey.getBytes("utf-8");
						bao = new ByteArrayOutputStream();
						dos = new DataOutputStream(bao);
						dos.writeInt(idBytes.length);
						dos.write(idBytes);
						dos.write(bodyData);
						dos.flush();
						bos.write(bao.toByteArray());
						bos.flush();
					} finally {
						StreamUtil.closeQuietly(bos, dos, bao);
					}
				}
			}
			// response code
			int code = conn.getResponseCode();
			ErrorReporter.getInstance().log("[RESP]CODE -- " + code + ", URL -- " + apiUrl);
			// A status other than 200 reads the error stream into lines joined by newlines and
			// throws a Throwable whose message is JSON holding "error" and "status", e.g. status
			// 404 with the server's text.
			if (code != 200) {
				StringBuilder sb = new StringBuilder();
				try {
					is = conn.getErrorStream();
					isr = new InputStreamReader(is != null ? is : new ByteArrayInputStream(new byte[0]), Charset.forName("utf-8"));
					br = new BufferedReader(isr);
					String line;
					while ((line = br.readLine()) != null) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(line);
					}
				} finally {
					StreamUtil.closeQuietly(br, isr);
				}
				HashMap<String, Object> errMap = new HashMap<String, Object>();
				errMap.put("error", sb.toString());
				errMap.put("status", code);
				throw new Throwable(JsonUtil.toJson(errMap));
			}
			// parse response
			ByteArrayOutputStream respRawBytes = null;
			try {
				is = conn.getInputStream();
				byte[] buf = new byte[1024];
				respRawBytes = new ByteArrayOutputStream();
				int length;
				while ((length = is.read(buf)) != -1) {
					respRawBytes.write(buf, 0, length);
				}
			} finally {
				// Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray
				// after this block still returns everything read.
				StreamUtil.closeQuietly(respRawBytes, is);
			}
			return respRawBytes.toByteArray();
		} finally {
			if (conn != null) {
				// Runs on success and on the thrown status error alike, so no connection is left
				// open.
				conn.disconnect();
			}
		}
	}

	/**
	 * Each key and value is URL-encoded as UTF-8 and pairs are joined by "&". Null values become
	 * empty, so {a=1, b=null} gives "a=1&b=" in HashMap iteration order, and an empty map gives
	 * "".
	 */
	private static String toQueryString(HashMap<String, ?> params) throws Throwable {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, ?> entry : params.entrySet()) {
			String key = CryptoUtil.urlEncode(entry.getKey(), "utf-8");
			String val = (entry.getValue() == null) ? "" : CryptoUtil.urlEncode(String.valueOf(entry.getValue()), "utf-8");
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(val);
		}
		return sb.toString();
	}

	private byte[] encryptPayload(byte[] nonce, String jsonBody, boolean needGzip) throws Throwable {
		byte[] body;
		if (needGzip) {
			ByteArrayOutputStream baos = null;
			OutputStream gzipOut = null;
			BufferedOutputStream bufOut = null;
			try {
				baos = new ByteArrayOutputStream();
				gzipOut = new GZIPOutputStream(baos);
				bufOut = new BufferedOutputStream(gzipOut);
				bufOut.write(jsonBody.getBytes("utf-8"));
				bufOut.flush();
			} finally {
				// Closing the chain finishes the GZIP stream, since flush alone does not write its
				// trailer, which is why toByteArray runs only after this block.
				StreamUtil.closeQuietly(bufOut, gzipOut, baos);
			}
			body = baos.toByteArray();
		} else {
			body = jsonBody.getBytes("utf-8");
		}

		// Layout: length + encrypted nonce, then length + processed body
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		try {
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			// Output is a 4-byte length and the nonce encrypted by KeyCipher with the stored
			// modulus and exponent, then a 4-byte length and the processed body encrypted by
			// CryptoUtil under the nonce.
			byte[] rsaEnc = this.keyCipher.encrypt(nonce, this.rsaModulus, this.rsaExponent);
			dos.writeInt(rsaEnc.length);
			dos.write(rsaEnc);
			byte[] encryptedBody = CryptoUtil.encrypt(nonce, body);
			dos.writeInt(encryptedBody.length);
			dos.write(encryptedBody);
			dos.flush();
			return bao.toByteArray();
		} finally {
			StreamUtil.closeQuietly(dos, bao);
		}
	}

	/**
	 * The proxy implements X509TrustManager through reflection and routes every call to a
	 * SystemTrustHandler bound to this host.
	 */
	private static Object createTrustProxy(String hostname) throws Throwable {
		Class<?> ctmClazz = Class.forName("javax.net.ssl.X509TrustManager");
		SystemTrustHandler handler = new SystemTrustHandler(hostname);
		return Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[] { ctmClazz }, handler);
	}

	public static String postForm(String apiUrl, HashMap<String, String> headers, HashMap<String, Object> formData)
			throws Throwable {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// This Content-Type is put into the caller's map when one is given, so the caller sees the
		// change.
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		String formBody = (formData != null) ? toQueryString(formData) : null;
		// Sent with skipBodySignature true, so the encoded form goes out as is, without the
		// app-key prefix.
		byte[] resBytes = request(false, apiUrl, headers, (formBody != null) ? formBody.getBytes("utf-8") : null, true);
		return new String(resBytes, "UTF-8");
	}

	/**
	 * Identifies the app, the user agent and the device moid from SdkManager and DeviceInfo;
	 * postEncrypted merges these in when hasJsonBody is set.
	 */
	public static HashMap<String, String> buildHeaders() throws Throwable {
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("key", SdkManager.getAppKey());
		header.put("User-Identity", SdkManager.buildUserAgent(0));
		header.put("moid", DeviceInfo.getInstance(SdkManager.getAppContext()).getMoid());
		return header;
	}

	/**
	 * A null response or one that parses to an empty map throws a Throwable whose message is the
	 * map's toString, not JSON as in doRequest. Otherwise it returns the "res" value, falling back
	 * to "data", and either may be null.
	 */
	private Object parseResponse(String resp) throws Throwable {
		if (resp == null) {
			HashMap<String, Object> errMap = new HashMap<String, Object>();
			errMap.put("status", -1);
			errMap.put("error", "RS is empty");
			throw new Throwable(errMap.toString());
		}
		resp = resp.trim();
		HashMap<String, Object> map = JsonUtil.parse(resp);
		if (map.isEmpty()) {
			HashMap<String, Object> errMap = new HashMap<String, Object>();
			errMap.put("status", -1);
			errMap.put("error", "RS is empty");
			throw new Throwable(errMap.toString());
		}
		Object result = map.get("res");
		if (result == null) {
			result = map.get("data");
		}
		return result;
	}

	public static byte[] getRaw(String apiUrl, HashMap<String, String> headers, HashMap<String, String> query)
			throws Throwable {
		String getUrl = apiUrl;
		if (query != null) {
			String qs = toQueryString(query);
			if (!qs.isEmpty()) {
				getUrl += "?" + qs;
			}
		}
		return request(true, getUrl, headers, null, true);
	}

	public <T> T postJson(String apiUrl, HashMap<String, String> headers, HashMap<String, Object> body)
			throws Throwable {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Content-Type", "application/json");
		// The JSON body is sent without the app-key prefix, and the parsed "res" or "data" value
		// is cast unchecked to the caller's type.
		byte[] resBytes = request(false, apiUrl, headers, JsonUtil.toJson(body).getBytes("UTF-8"), true);
		String jsonStr = new String(resBytes, "UTF-8");
		return (T) parseResponse(jsonStr);
	}

	public <T> T postEncrypted(String apiUrl, HashMap<String, String> headers, HashMap<String, Object> body,
			boolean needResp, boolean base64EncodeBody, boolean needGzipBody, boolean hasJsonBody, int connectTimeout, int readTimeout) throws Throwable {
		String bodyJson = JsonUtil.toJson(body);
		byte[] nonce = generateNonce();
		// The same nonce must reach decryptPayload, because the reply is decrypted with it.
		byte[] encryptedBytes = encryptPayload(nonce, bodyJson, needGzipBody);
		// Default headers are added only when hasJsonBody is true, and otherwise the caller's map,
		// or an empty one, is used unchanged.
		if (headers != null) {
			if (hasJsonBody) {
				headers.putAll(buildHeaders());
			}
		} else if (hasJsonBody) {
			headers = buildHeaders();
		} else {
			headers = new HashMap<String, String>();
		}
		byte[] responseData;
		// Base64 path: the envelope is sent as Base64 text with a "sign" header over the JSON plus
		// the app secret and an explicit Content-Length, skipping the app-key prefix. The other
		// path sends raw bytes with that prefix and the octet-stream type.
		if (base64EncodeBody) {
			byte[] base64Data = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP).getBytes("utf-8");
			headers.put("sign", CryptoUtil.sign(bodyJson + SdkManager.getAppSecret()));
			headers.put("Content-Length", String.valueOf(base64Data.length));
			responseData = doRequest(false, apiUrl, headers, base64Data, true, connectTimeout, readTimeout);
		} else {
			responseData = doRequest(false, apiUrl, headers, encryptedBytes, false, connectTimeout, readTimeout);
		}
		// With needResp the body is Base64-decoded, decrypted with the request nonce and parsed;
		// without it the raw UTF-8 text is returned, cast unchecked to T.
		if (needResp) {
			String respJson = decryptPayload(nonce, responseData);
			return (T) parseResponse(respJson);
		}
		return (T) new String(responseData, "UTF-8");
	}

	private static String decryptPayload(byte[] nonce, byte[] encrypted) throws Throwable {
		byte[] decrypted = CryptoUtil.decrypt(nonce, Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(decrypted, "utf-8");
	}

	/**
	 * X509TrustManager handler that validates server chains with the system trust manager and the host name.
	 */
	private static class SystemTrustHandler implements InvocationHandler {
		private String hostname;
		private Object systemTrustManager = null;

		/**
		 * Loads the default X509 TrustManagerFactory, initialized with a null KeyStore, which
		 * selects the platform's default trust store, and keeps the first trust manager. Any
		 * failure leaves systemTrustManager null, so every later server check throws
		 * CertificateException.
		 */
		private SystemTrustHandler(String hostname) {
			try {
				this.hostname = hostname;
				Class<?> cls = Class.forName("javax.net.ssl.TrustManagerFactory");
				Method mtd = cls.getDeclaredMethod("getInstance", String.class);
				mtd.setAccessible(true);
				Object factory = mtd.invoke(null, "X509");
				mtd = factory.getClass().getMethod("init", Class.forName("java.security.KeyStore"));
				mtd.setAccessible(true);
				mtd.invoke(factory, new Object[] { null });
				mtd = factory.getClass().getMethod("getTrustManagers");
				mtd.setAccessible(true);
				Object[] trustManagers = (Object[]) mtd.invoke(factory);
				if ((trustManagers == null) || (trustManagers.length == 0)) {
					throw new NoSuchAlgorithmException("no trust manager found.");
				}
				this.systemTrustManager = trustManagers[0];
			} catch (Exception e) {
				this.systemTrustManager = null;
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// Returns without checking client certificates.
			if (name.equals("checkClientTrusted")) {
				return null;
			}
			if (name.equals("checkServerTrusted")) {
				Object[] serverCertificates = (Object[]) args[0];
				String serverKeyExchangeAlg = (String) args[1];
				if (serverCertificates == null) {
					throw new IllegalArgumentException("there were no certificates.");
				}
				if (serverCertificates.length == 0) {
					throw new IllegalArgumentException("certificates is empty.");
				}
				if (systemTrustManager == null) {
					throw new CertificateException("there were one more certificates but no trust manager found.");
				}
				// Each certificate's validity period is checked first, so an expired or
				// not-yet-valid certificate fails before chain checking.
				for (Object x509cert : serverCertificates) {
					Method mtd = x509cert.getClass().getDeclaredMethod("checkValidity");
					mtd.setAccessible(true);
					mtd.invoke(x509cert);
				}
				Class<?> xtmClass = Class.forName("javax.net.ssl.X509TrustManager");
				Class<?> xtmeClass = Class.forName("android.net.http.X509TrustManagerExtensions");
				Constructor<?> cons = xtmeClass.getConstructor(xtmClass);
				Object extensions = cons.newInstance(systemTrustManager);
				Class<?> x509CertClass = Class.forName("java.security.cert.X509Certificate");
				Object certsTemplate = Array.newInstance(x509CertClass, 0);
				Method mtd = extensions.getClass().getDeclaredMethod("checkServerTrusted", certsTemplate.getClass(), String.class, String.class);
				mtd.setAccessible(true);
				// X509TrustManagerExtensions checks the chain against the system trust manager and
				// the stored host name; a failure surfaces as the exception thrown from this
				// reflective call.
				mtd.invoke(extensions, serverCertificates, serverKeyExchangeAlg, hostname);
				return null;
			}
			if (name.equals("getAcceptedIssuers")) {
				Class<?> x509CertClass = Class.forName("java.security.cert.X509Certificate");
				// Reports no accepted issuers as an empty X509Certificate array.
				return Array.newInstance(x509CertClass, 0);
			}
			if (name.equals("hashCode")) {
				// hashCode and toString answer for the handler itself; any other method, equals
				// included, gets null.
				return hashCode();
			}
			if (name.equals("toString")) {
				return toString();
			}
			return null;
		}
	}
}
