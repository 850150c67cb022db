/*
 * Stand-in for the HERE SDK's GeoCircle (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class GeoCircle {
    public final GeoCoordinates center;
    public final double radiusInMeters;

    public GeoCircle(GeoCoordinates center, double radiusInMeters) {
        this.center = center;
        this.radiusInMeters = radiusInMeters;
    }

    @Override
    public String toString() {
        return center + " r=" + radiusInMeters + "m";
    }
}
