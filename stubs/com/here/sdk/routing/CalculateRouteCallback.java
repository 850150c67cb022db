/*
 * Stand-in for the HERE SDK's CalculateRouteCallback (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

import java.util.List;

public interface CalculateRouteCallback {
    void onRouteCalculated(RoutingError routingError, List<Route> routes);
}
