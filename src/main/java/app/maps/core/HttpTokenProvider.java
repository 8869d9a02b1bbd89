/*
 * Fetches an access token with one POST: the URL is checked, identity headers are set, and the
 * reply body is read up to 16 KiB and parsed as JSON. Non-200 replies become a ServiceException; a
 * 200 reply needs a future expiresAt and an accessToken starting with "zxt_" of at most 256
 * characters. The connection is disconnected on every exit.
 */
package app.maps.core;

import android.os.SystemClock;
import android.util.Log;

import app.auth.BuildingState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an access token by POSTing to the "tokens" endpoint, sending the app identity in the
 * X-Zalleno headers.
 */
public final class HttpTokenProvider implements TokenProvider {
    private static final String TAG = "ZallenoRoadTiming";
    public final String baseUrl;
    public final String apiKey;
    public final String sdkKey;
    public final String packageName;
    public final String certSha1;
    public final String buildId;

    public HttpTokenProvider(String baseUrl, String apiKey, String sdkKey,
                             String packageName, String certSha1, String buildId) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.sdkKey = sdkKey;
        this.packageName = packageName;
        this.certSha1 = certSha1;
        this.buildId = buildId;
    }

    @Override
    public BuildingState getToken() throws ServiceException, IOException, JSONException {
        URL url = new URL(JourneySessionFactory.buildUrl(baseUrl, "tokens", apiKey));
        // Only https URLs without user-info are accepted, checked before any connection is opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException("Android 授权要求 HTTPS");
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply takes the non-200 path below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("X-Zalleno-Key", sdkKey);
        conn.setRequestProperty("X-Zalleno-Package", packageName);
        conn.setRequestProperty("X-Zalleno-Cert-SHA1", certSha1);
        conn.setRequestProperty("X-Zalleno-Build", buildId);
        // Timing lines are logged only when this tag is loggable at DEBUG.
        boolean timing = Log.isLoggable(TAG, Log.DEBUG);
        if (timing) Log.d(TAG, SystemClock.elapsedRealtime() + " token-start");
        try {
            if (timing) {
                // Connecting explicitly only when timing lets the log split connect time from
                // response time; otherwise getResponseCode connects.
                conn.connect();
                Log.d(TAG, SystemClock.elapsedRealtime() + " token-connected");
            }

            int code = conn.getResponseCode();
            // The error stream can be null, for example with no error body, which surfaces as an
            // IOException carrying the HTTP code.
            InputStream rawBody = code == 200 ? conn.getInputStream() : conn.getErrorStream();
            if (rawBody == null) {
                throw new IOException("授权失败 HTTP " + code);
            }
            String body;
            try (InputStream in = rawBody;
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                for (int read; (read = in.read(chunk)) != -1; ) {
                    // Each chunk checks interruption and the 16,384-byte cap: with 15,000 bytes
                    // stored, a 2,048-byte read makes 17,048 and throws before writing.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    if (bytes.size() + read > 16 * 1024) {
                        throw new IOException("Authorization response too large");
                    }
                    bytes.write(chunk, 0, read);
                }
                // Decoded as UTF-8 only after the whole body is in, so multi-byte characters split
                // across chunks stay intact.
                body = bytes.toString(StandardCharsets.UTF_8.name());
            }
            // Error replies are parsed too, so a non-JSON body throws JSONException before the
            // status is examined.
            JSONObject json = new JSONObject(body);
            if (code != 200) {
                // 401 and 403 map to 2002, any other non-200 code to 2005; code, message and
                // requestId come from the body, with fallbacks.
                int error = code == 401 || code == 403 ? 2002 : 2005;
                throw new ServiceException(error, json.optString("code", "AUTH_FAILED"),
                        json.optString("message", "授权失败"),
                        json.optString("requestId", ""), code, -1);
            }
            long expiresAt = json.getLong("expiresAt");
            // Expiry must be strictly later than now; getLong throws if expiresAt is missing or
            // not numeric.
            if (expiresAt <= System.currentTimeMillis()) {
                throw new IOException("授权令牌已过期");
            }
            String token = json.getString("accessToken");
            BuildingState state = new BuildingState();
            if (token == null || !token.startsWith("zxt_") || token.length() > 256) {
                throw new IllegalArgumentException("Native SDK access token required");
            }
            state.accessToken = token;
            state.expiresAt = expiresAt;
            return state;
        } finally {
            // Runs on success and on every throw, so the connection is released whatever the
            // outcome.
            conn.disconnect();
            if (timing) Log.d(TAG, SystemClock.elapsedRealtime() + " token-end");
        }
    }
}
