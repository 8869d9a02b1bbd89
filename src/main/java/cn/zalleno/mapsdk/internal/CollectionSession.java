/*
 * Keeps Basic credentials in memory for each collection backend, can save them encrypted in shared
 * preferences, and sends JSON and photo requests to that backend. Backends are keyed by base URL
 * with trailing slashes stripped. getStoredAuth checks memory first, then decrypts the saved entry
 * with an AES-GCM key held in Android Keystore and caches the result. Expired or unreadable
 * entries are cleared. init must run before anything is saved; setCredentials followed by
 * saveLoginState persists a login for ten days. A 401 response clears that backend's login.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public abstract class CollectionSession {
	/**
	 * Keyed by normalized base URL; each value is a whole Authorization header value.
	 */
	public static final ConcurrentHashMap<String, String> authorizations = new ConcurrentHashMap<>();
	/**
	 * Expiry in epoch milliseconds; credentials that were only set in memory have no entry here.
	 */
	public static final ConcurrentHashMap<String, Long> expirations = new ConcurrentHashMap<>();
	/**
	 * Stays null until init runs, and while it is null nothing is read from or written to disk.
	 */
	public static SharedPreferences loginPrefs;

	public static void setCredentials(String baseUrl, String username, String password) {
		// Clearing first removes any saved entry and expiry, so the new credentials stay in memory
		// only until saveLoginState runs.
		clearAuth(baseUrl.replaceAll("/+$", ""));
		authorizations.put(baseUrl.replaceAll("/+$", ""), "Basic " + Base64.encodeToString(
				(username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
	}

	public static JSONObject request(String baseUrl, String path, JSONObject body, boolean useSessionCookie) {
		try {
			if (baseUrl == null || baseUrl.trim().isEmpty()) {
				throw new IOException("未配置采集后台，请先设置后台地址");
			}
			// Trailing slashes go before joining; a base ending in two slashes plus "/options"
			// gives base + "/api/collections/options".
			URL url = new URL(baseUrl.replaceAll("/+$", "") + "/api/collections" + path);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a 3xx reply ends in the non-2xx error below.
			connection.setInstanceFollowRedirects(false);
			// Cookie mode sends the WebView's cookies and a marker header instead of stored Basic
			// auth.
			String authorization = useSessionCookie ? null
					: getStoredAuth(baseUrl.replaceAll("/+$", ""));
			if (useSessionCookie) {
				String cookie = CookieManager.getInstance().getCookie(baseUrl);
				// Cookies and Authorization are only attached over https; over http the request
				// goes out without them.
				if (cookie != null && "https".equalsIgnoreCase(connection.getURL().getProtocol())) {
					connection.setRequestProperty("Cookie", cookie);
				}
				connection.setRequestProperty("X-Life-Request", "1");
			}
			if (authorization != null && "https".equalsIgnoreCase(connection.getURL().getProtocol())) {
				connection.setRequestProperty("Authorization", authorization);
			}
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", "application/json");
			try {
				// A body makes this a JSON POST; with no body the connection stays a GET.
				if (body != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					try (OutputStream output = connection.getOutputStream()) {
						output.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				int status = connection.getResponseCode();
				// Clearing before throwing makes hasAuth false for this backend afterwards.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					clearAuth(baseUrl.replaceAll("/+$", ""));
					throw new OpusIOException();
				}
				// Error replies are read from the error stream, which can be null, leaving the
				// body empty.
				InputStream input = status < HttpURLConnection.HTTP_BAD_REQUEST
						? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				if (input != null) {
					try (InputStream source = input) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = source.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
					}
				}
				String response = output.toString("UTF-8");
				// The 4xx message is taken from JSON "message", then "detail", and a body that is
				// not JSON keeps the default text.
				if (status >= 400 && status < 500) {
					String message = "请检查数据后重试";
					try {
						JSONObject error = new JSONObject(response);
						message = error.optString("message", error.optString("detail", message));
					} catch (Exception ignored) {
					}
					throw new HttpStatusException(status, "请求未通过（HTTP " + status + "）：" + message);
				}
				// Remaining 1xx, 3xx and 5xx statuses raise a plain IOException.
				if (status < 200 || status >= 300) {
					throw new IOException("暂时无法确认后台保存结果（HTTP " + status + "）");
				}
				// A 2xx body must be a JSON object; an empty body throws.
				return new JSONObject(response);
			} finally {
				connection.disconnect();
			}
		} catch (Throwable e) {
			// Failures are rethrown unchanged, checked ones included, even though none are
			// declared.
			throw sneakyThrow(e);
		}
	}

	public static JSONObject fetchOptions(Context context, String baseUrl) {
		try {
			// This cache is keyed by the raw baseUrl, not the normalized one used for logins.
			SharedPreferences prefs = context.getApplicationContext()
					.getSharedPreferences("collection-options-v1", Context.MODE_PRIVATE);
			try {
				JSONObject options = request(baseUrl, "/options", null, false);
				prefs.edit().putString(baseUrl, options.toString()).apply();
				return options;
			} catch (Exception e) {
				// Only plain I/O failures fall back to the cached options
				if (e instanceof OpusIOException || e instanceof HttpStatusException
						|| !(e instanceof IOException)) {
					throw e;
				}
				// With nothing cached, the original I/O error is rethrown.
				String cached = prefs.getString(baseUrl, null);
				if (cached == null) {
					throw e;
				}
				return new JSONObject(cached);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static byte[] fetchPhotoBytes(String baseUrl, String photoId) throws IOException {
		// The id must be exactly 64 lowercase hex characters, checked before any network use; a
		// null id throws.
		if (!photoId.matches("[a-f0-9]{64}")) {
			throw new IOException("照片编号无效");
		}
		if (baseUrl == null || baseUrl.trim().isEmpty()) {
			throw new IOException("未配置采集后台");
		}
		URL url = new URL(baseUrl.replaceAll("/+$", "")
				+ "/api/collections/photos/" + photoId);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(30000);
		// openConnection has not connected yet, so plain http is refused before any bytes are
		// sent.
		if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
			throw new IOException("照片读取需要安全连接");
		}
		try {
			String auth = getStoredAuth(baseUrl.replaceAll("/+$", ""));
			if (auth != null) {
				connection.setRequestProperty("Authorization", auth);
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				clearAuth(baseUrl.replaceAll("/+$", ""));
				throw new OpusIOException();
			}
			// Only 200 is accepted; other 2xx codes count as failures.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("照片加载失败，请重试");
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// The cap is 4,194,304 bytes, checked before each write: a body of exactly
					// that size passes, and one byte more throws.
					if (output.size() + read > 4 * 1024 * 1024) {
						throw new IOException("照片过大");
					}
					output.write(buffer, 0, read);
				}
			}
			return output.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	public static boolean hasAuth(String baseUrl) {
		// May load and decrypt a saved entry, or clear an expired one, as a side effect.
		return baseUrl != null && getStoredAuth(baseUrl.replaceAll("/+$", "")) != null;
	}

	public static synchronized void init(Context context) {
		// The application context keeps the preferences from holding on to an activity.
		loginPrefs = context.getApplicationContext()
				.getSharedPreferences("collection-login-v1", Context.MODE_PRIVATE);
	}

	/**
	 * baseUrl must already be normalized. Synchronized with clearAuth and saveLoginState so a read
	 * cannot interleave with a save or a clear.
	 */
	public static synchronized String getStoredAuth(String baseUrl) {
		Long expiration = expirations.get(baseUrl);
		// Expiry is checked before memory, so expired in-memory credentials are removed too.
		if (expiration != null && System.currentTimeMillis() >= expiration) {
			clearAuth(baseUrl);
			return null;
		}
		String current = authorizations.get(baseUrl);
		// In-memory credentials win; without init there is nowhere else to look.
		if (current != null || loginPrefs == null) {
			return current;
		}
		String encoded = loginPrefs.getString(baseUrl, null);
		if (encoded == null) {
			return null;
		}
		try {
			// The entry is "base64 IV:base64 ciphertext". The URL is bound as AAD, so an entry
			// moved under another key fails GCM authentication.
			String[] pair = encoded.split(":", 2);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
					new GCMParameterSpec(128, Base64.decode(pair[0], Base64.NO_WRAP)));
			cipher.updateAAD(baseUrl.getBytes(StandardCharsets.UTF_8));
			String plain = new String(
					cipher.doFinal(Base64.decode(pair[1], Base64.NO_WRAP)),
					StandardCharsets.UTF_8);
			// The plaintext is the expiry in milliseconds, a newline, then the header value.
			String[] fields = plain.split("\n", 2);
			long stored = Long.parseLong(fields[0]);
			if (System.currentTimeMillis() >= stored) {
				clearAuth(baseUrl);
				return null;
			}
			authorizations.put(baseUrl, fields[1]);
			expirations.put(baseUrl, stored);
			return fields[1];
		} catch (Exception e) {
			clearAuth(baseUrl);
			return null;
		}
	}

	public static synchronized void clearAuth(String baseUrl) {
		authorizations.remove(baseUrl);
		expirations.remove(baseUrl);
		if (loginPrefs != null) {
			// commit writes synchronously, so the entry is gone before the method returns.
			loginPrefs.edit().remove(baseUrl).commit();
		}
	}

	public static synchronized void saveLoginState(String baseUrl)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, CertificateException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		String normalized = baseUrl.replaceAll("/+$", "");
		// Only credentials already in memory, and only after init, can be saved.
		if (loginPrefs == null || !authorizations.containsKey(normalized)) {
			return;
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is supplied, so the cipher generates one, which is read back with getIV.
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
		cipher.updateAAD(normalized.getBytes(StandardCharsets.UTF_8));
		// Ten days is 864,000,000 ms.
		long expiration = System.currentTimeMillis() + 10L * 24L * 60L * 60L * 1000L;
		byte[] encrypted = cipher.doFinal((expiration + "\n" + authorizations.get(normalized))
				.getBytes(StandardCharsets.UTF_8));
		String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
				+ ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
		// The expiry is set in memory only after the write succeeds.
		if (!loginPrefs.edit().putString(normalized, stored).commit()) {
			throw new IOException("无法保存登录状态");
		}
		expirations.put(normalized, expiration);
	}

	public static SecretKey getOrCreateKey() throws IOException,
			InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		String alias = "zalleno-collection-login";
		// The key is created once under a fixed alias and reused afterwards, for GCM with no
		// padding only.
		if (!keyStore.containsAlias(alias)) {
			KeyGenerator generator = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			generator.generateKey();
		}
		return (SecretKey) keyStore.getKey(alias, null);
	}

	// Lets checked exceptions escape methods that do not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so the cast does nothing at runtime; the RuntimeException return type lets
		// callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
