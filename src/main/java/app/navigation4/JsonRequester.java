/*
 * Requests a JSON object for a bounds array; it may throw service, I/O, interruption or parse
 * exceptions.
 */
package app.navigation4;

import java.io.IOException;

import app.maps.core.ServiceException;
import org.json.JSONException;
import org.json.JSONObject;

public interface JsonRequester {
    JSONObject request(double[] bounds) throws ServiceException, IOException, InterruptedException, JSONException;
}
