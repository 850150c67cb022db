/*
 * Stand-in for the HERE SDK's GeoOrientationUpdate: a camera bearing and tilt (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class GeoOrientationUpdate {
    public final Double bearing;
    public final Double tilt;

    public GeoOrientationUpdate(Double bearing, Double tilt) {
        this.bearing = bearing;
        this.tilt = tilt;
    }
}
