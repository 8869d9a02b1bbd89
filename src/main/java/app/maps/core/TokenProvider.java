/*
 * Source of access tokens, implemented by the HTTP fetcher and its caching wrapper.
 */
package app.maps.core;

import app.auth.BuildingState;

import java.io.IOException;

import org.json.JSONException;

public interface TokenProvider {
    BuildingState getToken() throws ServiceException, IOException, JSONException;
}
