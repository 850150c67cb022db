/*
 * Stand-in for the HERE SDK's MapMarker (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.GeoCoordinates;

public class MapMarker {
    private GeoCoordinates coordinates;
    private final MapImage image;

    public MapMarker(GeoCoordinates coordinates, MapImage image) {
        this.coordinates = coordinates;
        this.image = image;
    }

    public void setCoordinates(GeoCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public GeoCoordinates getCoordinates() {
        return coordinates;
    }
}
