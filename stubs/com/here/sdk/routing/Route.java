/*
 * Stand-in for the HERE SDK's Route (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

import com.here.sdk.core.GeoPolyline;
import com.here.time.Duration;

public class Route {
    private final GeoPolyline geometry;
    private final int lengthInMeters;
    private final Duration duration;
    private final RouteHandle routeHandle;

    Route(GeoPolyline geometry, int lengthInMeters, Duration duration, RouteHandle routeHandle) {
        this.geometry = geometry;
        this.lengthInMeters = lengthInMeters;
        this.duration = duration;
        this.routeHandle = routeHandle;
    }

    public GeoPolyline getGeometry() {
        return geometry;
    }

    public int getLengthInMeters() {
        return lengthInMeters;
    }

    public Duration getDuration() {
        return duration;
    }

    public RouteHandle getRouteHandle() {
        return routeHandle;
    }
}
