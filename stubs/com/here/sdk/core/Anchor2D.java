/*
 * Stand-in for the HERE SDK's Anchor2D: a pin anchor, as fractions of its size (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Anchor2D {
    public final double horizontal;
    public final double vertical;

    public Anchor2D(double horizontal, double vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public String toString() {
        return "(" + horizontal + ", " + vertical + ")";
    }
}
