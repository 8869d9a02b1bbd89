/*
 * Handles the result of a POI search and passes it on to a delegate callback. Errors other than
 * two tolerated codes are forwarded at once, and the POI cache is cleared when the error asks for
 * it. In other cases, the remote result is merged with local collection matches. The remote entry
 * is cached only if the fragment's generation, client, publication and language still match the
 * request.
 */
package app.navigation2;

import app.maps.core.ResultCallback;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;

import java.util.ArrayList;

public final class PoiSearchCallback implements ResultCallback {
    public final NavigationFragment map;
    public final ResultCallback delegate;
    public final String cacheKey;
    /**
     * Generation captured when the search started; it is compared with map.poiSearchGeneration to
     * tell whether the cache was reset meanwhile.
     */
    public final int requestVersion;
    public final MapServiceClient request;

    public PoiSearchCallback(final NavigationFragment map, final ResultCallback delegate,
            final String cacheKey, final int requestVersion, final MapServiceClient request) {
        this.map = map;
        this.delegate = delegate;
        this.cacheKey = cacheKey;
        this.requestVersion = requestVersion;
        this.request = request;
    }

    @Override
    public final void onResult(Object value, ServiceException error) {
        TimestampedEntry entry = (TimestampedEntry) value;
        if (error != null) {
            int code = error.statusCode;
            // Codes 2001 and 2005 still allow falling back to local matches.
            if (code != 2001 && code != 2005) {
                // Bumping the generation makes the stored requestVersion of any callback still in
                // flight stale, so those callbacks will not cache an entry.
                if (error.requiresCacheReset()) {
                    map.poiSearchCache.evictAll();
                    map.poiSearchGeneration++;
                }
                delegate.onResult(null, error);
                return;
            }
        }
        // Local matches for the same key are gathered even when a tolerated error occurred.
        ArrayList localMatches = map.collectionStore.searchItems(cacheKey);
        // A tolerated error with no local matches falls through and forwards the error.
        if (error == null || !localMatches.isEmpty()) {
            // Caching needs the same generation, the same client instance, and a version and label
            // equal to that client's publication and language; a null publication never matches.
            if (entry != null && requestVersion == map.poiSearchGeneration && map.serviceClient == request
                    && entry.version.equals(request.publication) && entry.label.equals(request.language)) {
                map.poiSearchCache.put(cacheKey, entry);
            }
            // After an error the entry is null, so only local matches are merged and no error is
            // reported.
            delegate.onResult(map.mergeSearchResults(entry == null ? null : entry.searchResult, localMatches), null);
            return;
        }
        delegate.onResult(null, error);
    }
}
