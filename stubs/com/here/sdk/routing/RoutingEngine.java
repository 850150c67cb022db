/*
 * Stand-in for the HERE SDK's RoutingEngine: routes are straight lines between the waypoints, with their great-circle length and the time a taxi takes at 30 km/h; answers come through the main thread queue (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoPolyline;
import com.here.sdk.core.errors.InstantiationErrorException;
import com.here.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutingEngine {
    private static final double SPEED_IN_METERS_PER_SECOND = 30 / 3.6;

    public RoutingEngine() throws InstantiationErrorException {
    }

    public void calculateRoute(List<Waypoint> waypoints, TaxiOptions options, CalculateRouteCallback callback) {
        Route route = null;
        List<GeoCoordinates> vertices = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            GeoCoordinates point = waypoint.coordinates;
            if (Math.abs(point.latitude) <= 90 && Math.abs(point.longitude) <= 180) vertices.add(point);
        }
        if (vertices.size() == waypoints.size()) {
            double length = 0;
            for (int i = 1; i < vertices.size(); i++) {
                length += vertices.get(i - 1).distanceTo(vertices.get(i));
            }
            try {
                RouteHandle handle = options.routeOptions.enableRouteHandle ? new RouteHandle(waypoints) : null;
                route = new Route(new GeoPolyline(vertices), (int) Math.round(length),
                        Duration.ofSeconds(Math.round(length / SPEED_IN_METERS_PER_SECOND)), handle);
            } catch (InstantiationErrorException e) {
                route = null;
            }
        }
        final Route result = route;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) {
                callback.onRouteCalculated(RoutingError.INVALID_PARAMETER, null);
            } else {
                callback.onRouteCalculated(null, Collections.singletonList(result));
            }
        });
    }

    /**
     * The route from a new start to the rest of the handle's waypoints.
     */
    public void refreshRoute(RouteHandle routeHandle, Waypoint startingPoint, RefreshRouteOptions options, CalculateRouteCallback callback) {
        if (routeHandle == null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onRouteCalculated(RoutingError.INVALID_PARAMETER, null));
            return;
        }
        List<Waypoint> waypoints = new ArrayList<>(routeHandle.waypoints);
        waypoints.set(0, startingPoint);
        calculateRoute(waypoints, options.taxiOptions, callback);
    }
}
