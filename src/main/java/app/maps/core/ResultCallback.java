/*
 * Receives a finished request's outcome as a result and a ServiceException.
 */
package app.maps.core;

public interface ResultCallback {
    void onResult(Object result, ServiceException error);
}
