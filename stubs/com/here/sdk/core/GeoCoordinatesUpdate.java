/*
 * Stand-in for the HERE SDK's GeoCoordinatesUpdate: where a camera goes (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class GeoCoordinatesUpdate {
    public final double latitude;
    public final double longitude;

    public GeoCoordinatesUpdate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
