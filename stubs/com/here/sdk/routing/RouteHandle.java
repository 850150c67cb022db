/*
 * Stand-in for the HERE SDK's RouteHandle: the waypoints a route was computed for (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

import java.util.List;

public class RouteHandle {
    final List<Waypoint> waypoints;

    RouteHandle(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }
}
