/*
 * Receives loader results and state; ViewportLoader reports applied data through onRegion and
 * failures through onError, while ViewportTask sends onIdle and onDataWithBounds(null, null).
 */
package app.map3;

import org.json.JSONObject;

import app.maps.core.ServiceException;

/** Callbacks from the viewport loader. */
public interface ViewportListener {
    void onStart();
    void onDataWithBounds(JSONObject data, double[] oldBounds);
    void onUpdate(JSONObject additional);
    void onPartial(JSONObject additional);
    void onRegion(JSONObject data);
    void onFeatures(JSONObject data);
    void onCachedData(JSONObject data);
    void onIdle();
    void onLoading(boolean loading);
    void onError(ServiceException error);
}
