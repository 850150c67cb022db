/*
 * Stand-in for the HERE SDK's Location (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

import java.util.Date;

public class Location {
    public GeoCoordinates coordinates;
    public Double horizontalAccuracyInMeters;
    public Date time;

    public Location(GeoCoordinates coordinates) {
        this.coordinates = coordinates;
    }
}
