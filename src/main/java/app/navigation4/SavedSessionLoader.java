/*
 * Runs as a Callable that restores an interrupted navigation session. It reads and decrypts the
 * state file, checks its age, rebuilds the route entry and requires a match with the key and route
 * fingerprint. It also requires RouteCache.load to succeed before returning a
 * SavedNavigationState. Every rejection and every exception yields null.
 */
package app.navigation4;

import android.content.Context;

import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Loads and validates persisted navigation session data. */
public final class SavedSessionLoader implements Callable {
    public final File file;
    public final Context context;
    public final String appKey;
    public final String routeKey;

    public SavedSessionLoader(File file, Context context, String appKey, String routeKey) {
        this.file = file;
        this.context = context;
        this.appKey = appKey;
        this.routeKey = routeKey;
    }

    @Override
    public final Object call() {
        File stateFile = file;
        Context target = context;
        String accessToken = appKey;
        String fingerprint = routeKey;
        Object payload = null;
        try {
            // Files larger than 16 MiB (16×1024×1024 bytes) are refused before any reading.
            if (stateFile.length() <= 16_777_216L) {
                JSONObject root =
                        new JSONObject(
                                new String(
                                        RouteCache.readEncrypted(target, stateFile),
                                        StandardCharsets.UTF_8));
                long nowMs = System.currentTimeMillis();
                long savedAt = root.getLong("interruptedAt");
                // The session must be no more than 24 hours old and not stamped in the future. For
                // example, interruptedAt one hour ago passes, and 25 hours ago fails.
                if (nowMs >= savedAt && nowMs - savedAt <= 86_400_000L) {
                    ZallenoRoute persistedRoute = RouteCache.parseRoute(root);
                    RouteCacheEntry savedState =
                            new RouteCacheEntry(
                                    persistedRoute,
                                    root.getString("server"),
                                    root.getString("dataset"),
                                    root.getString("version"),
                                    root.optString("name"),
                                    root.getLong("savedAt"));
                    // The rebuilt entry must match the access token and fingerprint at the current
                    // time; otherwise payload stays null.
                    if (savedState.matches(accessToken, fingerprint, nowMs)) {
                        RouteCacheEntry cached =
                                RouteCache.load(
                                        target,
                                        accessToken,
                                        fingerprint,
                                        persistedRoute);
                        // The loaded cache entry only has to exist: the returned state wraps
                        // savedState and the root JSON, not the loaded entry.
                        payload = cached != null ? new SavedNavigationState(savedState, root) : null;
                    }
                }
            }
        } catch (Exception ignored) {
            payload = null;
        }
        return payload;
    }
}
