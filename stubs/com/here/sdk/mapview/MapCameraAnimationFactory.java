/*
 * Stand-in for the HERE SDK's MapCameraAnimationFactory (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.GeoCoordinatesUpdate;
import com.here.time.Duration;

public class MapCameraAnimationFactory {

    public static MapCameraAnimation flyTo(GeoCoordinatesUpdate destination, double bowFactor, Duration duration) {
        return new MapCameraAnimation(destination, bowFactor, duration);
    }
}
