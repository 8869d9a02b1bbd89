package app.suggest;

import app.examples.menu.MapPointListener;
import app.geo.MapHelper;
import app.maps.core.BaseRequest;
import app.maps.core.MapServiceClient;

/**
 * Input suggestions (places/suggest) for the query text in query.value, at most query.count of
 * them; the result list reaches pointListener's activity.
 */
public final class SuggestionRequest extends BaseRequest {
    public MapHelper query;
    public MapPointListener pointListener;

    public SuggestionRequest(MapServiceClient client) {
        super(client);
    }

    @Override
    public void destroy() {
        pointListener = null;
        super.destroy();
    }
}
