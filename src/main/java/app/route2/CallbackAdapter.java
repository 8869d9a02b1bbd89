/*
 * Forwards a finished route call to the owner's listener, choosing the callback by kind: 0 expects
 * a RouteResponse, any other kind a RouteResult.
 */
package app.route2;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

public final class CallbackAdapter implements ResultCallback {
    public final int kind;
    public final RouteService owner;

    public CallbackAdapter(RouteService service, int i) {
        this.kind = i;
        this.owner = service;
    }

    @Override
    public final void onResult(Object obj, ServiceException exception) {
        // The listener is read at delivery time, so once destroy has cleared it the result is
        // dropped; the status is 1000 on success, otherwise the exception's status code.
        switch (kind) {
            case 0:
                RouteResponse response = (RouteResponse) obj;
                RouteService ownerService = owner;
                RouteListener listener = ownerService.listener;
                if (listener != null) {
                    listener.onRouteResponse(response, exception == null ? 1000 : exception.statusCode);
                    return;
                }
                return;
            default:
                RouteResult result = (RouteResult) obj;
                RouteService routeService = owner;
                RouteListener listener2 = routeService.listener;
                if (listener2 != null) {
                    listener2.onRouteResult(result, exception == null ? 1000 : exception.statusCode);
                    return;
                }
                return;
        }
    }
}
