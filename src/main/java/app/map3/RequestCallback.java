/*
 * Deferred work that runs one request through the owner's MapServiceClient with a stored path and
 * parameter map, passing the cancel token on.
 */
package app.map3;

import app.maps.core.CancelToken;
import app.maps.core.RequestWork;

import java.util.HashMap;
import java.util.Map;

public final class RequestCallback implements RequestWork {
    public final int kind;
    public final ViewportLoader owner;
    public final String path;
    public final Map params;

    public RequestCallback(ViewportLoader owner, String path, HashMap params, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.path = path;
        this.params = params;
    }

    @Override
    public final Object execute(CancelToken cancelToken) throws app.maps.core.ServiceException, java.io.IOException, org.json.JSONException {
        // Both branches make the same call, so kind does not change the request; the region
        // handler passes 0 for roads and 1 for details.
        switch (this.kind) {
            case 0:
                return this.owner.options.executeRequest(path, params, null, cancelToken);
            default:
                return this.owner.options.executeRequest(path, params, null, cancelToken);
        }
    }
}
