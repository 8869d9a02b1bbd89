/*
 * Blocking work given the call's CancelToken, which it can check while running.
 */
package app.maps.core;

import java.io.IOException;

import org.json.JSONException;

public interface RequestWork {
    Object execute(CancelToken cancelToken) throws ServiceException, IOException, JSONException;
}
