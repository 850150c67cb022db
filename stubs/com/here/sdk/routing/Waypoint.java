/*
 * Stand-in for the HERE SDK's Waypoint (map renderer and routing server, not served here).
 */
package com.here.sdk.routing;

import com.here.sdk.core.GeoCoordinates;

public class Waypoint {
    public final GeoCoordinates coordinates;

    public Waypoint(GeoCoordinates coordinates) {
        this.coordinates = coordinates;
    }
}
