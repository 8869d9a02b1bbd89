/*
 * Callback that can be disposed or given a result carrying a ServiceException.
 */
package app.map;

import app.maps.core.ServiceException;

public interface ViewCallback {
    void dispose();

    void onResult(ServiceException error);
}
