/*
 * Immutable record of a cached route, with the path, profile, language and region it was fetched
 * for and the time it was saved.
 */
package app.navigation4;

import cn.zalleno.mapsdk.api.ZallenoRoute;

public final class RouteCacheEntry {
    public final ZallenoRoute route;
    public final String path;
    public final String profile;
    public final String language;
    public final String region;
    public final long savedAt;

    public RouteCacheEntry(ZallenoRoute route, String path, String profile, String language, String region, long savedAt) {
        this.route = route;
        this.path = path;
        this.profile = profile;
        this.language = language;
        this.region = region;
        this.savedAt = savedAt;
    }

    // Entries match the same path and profile and expire after seven days.
    public final boolean matches(String path, String profile, long now) {
        // Only trailing slashes of the queried path are stripped, for example "/a/b//" becomes
        // "/a/b". The stored path is compared as it is.
        String normalized = path.replaceAll("/+$", "");
        return this.path.equals(normalized) &&
                this.profile.equals(profile) &&
                now >= savedAt &&
                now - savedAt < 604800000L;
    }
}
