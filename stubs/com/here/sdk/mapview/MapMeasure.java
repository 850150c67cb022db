/*
 * Stand-in for the HERE SDK's MapMeasure: a camera distance (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

public class MapMeasure {
    public enum Kind { DISTANCE }

    public final Kind kind;
    public final double value;

    public MapMeasure(Kind kind, double value) {
        this.kind = kind;
        this.value = value;
    }
}
