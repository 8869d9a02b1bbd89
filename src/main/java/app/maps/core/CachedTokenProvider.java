package app.maps.core;

import app.auth.BuildingState;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Reuses one token until it is within 30 seconds of expiry, then asks the delegate again.
 */
public final class CachedTokenProvider implements TokenProvider {
    // Access-ordered: iteration runs from least to most recently used entry.
    public static final LinkedHashMap sharedCache = new LinkedHashMap<>(16, 0.75F, true);
    public volatile BuildingState cachedToken;
    public final TokenProvider delegate;

    public CachedTokenProvider(HttpTokenProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized BuildingState getToken()
            throws ServiceException, IOException, JSONException {
        // A token with under 30,000 ms left counts as stale. The lock makes concurrent callers share
        // one fetch.
        if (cachedToken == null || cachedToken.expiresAt - System.currentTimeMillis() < 30_000) {
            cachedToken = delegate.getToken();
        }
        return cachedToken;
    }

    public synchronized void invalidate(BuildingState token) {
        // Clears only if the cached token is the given one, so a newer token survives.
        if (cachedToken == token) {
            cachedToken = null;
        }
    }
}
