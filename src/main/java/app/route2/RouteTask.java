/*
 * Unit of work run by RouteService: builds a RouteRequest from the query's endpoints with default
 * options, calls requestRoute for walking routes and wraps the reply, together with the query, in
 * a RouteResult.
 */
package app.route2;

import app.maps.core.CancelToken;
import app.maps.core.RequestWork;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import offline.RouteQuery;

import org.json.JSONException;

public final class RouteTask implements RequestWork {
    public final int kind;
    public final RouteService owner;
    public final RouteQuery request;

    public RouteTask(RouteService service, RouteQuery request, int i) {
        this.kind = i;
        this.owner = service;
        this.request = request;
    }

    @Override
    public final Object execute(CancelToken cancelToken) throws ServiceException, java.io.IOException, JSONException {
        // Both kind values do the same work and return a RouteResult, so the callback must expect
        // that type.
        switch (kind) {
            case 0:
                RouteService routeService = owner;
                RouteQuery query = request;
                RouteRequest routeRequest = new RouteRequest((NavigationHelper) query.endpoints);
                return new RouteResult(routeService.requestRoute(routeRequest, cancelToken, "walking"), query);
            default:
                RouteService service = owner;
                RouteQuery query2 = request;
                RouteRequest routeRequest2 = new RouteRequest((NavigationHelper) query2.endpoints);
                return new RouteResult(service.requestRoute(routeRequest2, cancelToken, "walking"), query2);
        }
    }
}
