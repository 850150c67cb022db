/*
 * Stand-in for the HERE SDK's GeoPolygon: here only the circle it is made of (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class GeoPolygon {
    public final GeoCircle circle;

    public GeoPolygon(GeoCircle circle) {
        this.circle = circle;
    }
}
