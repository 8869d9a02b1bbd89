package app.auth;

/**
 * An access token of the map service: written by HttpTokenProvider, read by CachedTokenProvider
 * and MapServiceClient.
 */
public final class BuildingState {
    public String accessToken;
    /**
     * Wall-clock expiry in epoch milliseconds.
     */
    public long expiresAt;
}
