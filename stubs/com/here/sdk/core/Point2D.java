/*
 * Stand-in for the HERE SDK's Point2D (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Point2D {
    public final double x;
    public final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
