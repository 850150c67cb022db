/*
 * Stand-in for the HERE SDK's Size2D (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Size2D {
    public final double width;
    public final double height;

    public Size2D(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
