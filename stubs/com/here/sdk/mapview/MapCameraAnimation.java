/*
 * Stand-in for the HERE SDK's MapCameraAnimation: a flight to a destination (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.GeoCoordinatesUpdate;
import com.here.time.Duration;

public class MapCameraAnimation {
    final GeoCoordinatesUpdate destination;
    final double bowFactor;
    final Duration duration;

    MapCameraAnimation(GeoCoordinatesUpdate destination, double bowFactor, Duration duration) {
        this.destination = destination;
        this.bowFactor = bowFactor;
        this.duration = duration;
    }
}
