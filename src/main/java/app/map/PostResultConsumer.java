/*
 * Takes a String result and posts a MapTask to the host's handler with the request id, payload and
 * overwrite flag. The result is therefore handled on that handler's thread, not the caller's.
 */
package app.map;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class PostResultConsumer implements Consumer {
    public final ManagedMapView host;
    public final long requestId;
    public final JSONObject payload;
    public final boolean overwrite;

    public PostResultConsumer(ManagedMapView host, long requestId, JSONObject payload, boolean overwrite) {
        this.host = host;
        this.requestId = requestId;
        this.payload = payload;
        this.overwrite = overwrite;
    }

    @Override
    public final void accept(Object item) {
        String result = (String) item;
        ManagedMapView view = host;
        view.handler.post(new MapTask(view, requestId, payload, result, overwrite));
    }
}
