/*
 * Stand-in for the HERE SDK's MapPolygon (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.Color;
import com.here.sdk.core.GeoPolygon;

public class MapPolygon {
    private GeoPolygon geometry;
    private final Color fillColor;

    public MapPolygon(GeoPolygon geometry, Color fillColor) {
        this.geometry = geometry;
        this.fillColor = fillColor;
    }

    public void setGeometry(GeoPolygon geometry) {
        this.geometry = geometry;
    }

    public GeoPolygon getGeometry() {
        return geometry;
    }
}
