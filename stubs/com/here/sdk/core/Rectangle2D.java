/*
 * Stand-in for the HERE SDK's Rectangle2D (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Rectangle2D {
    public final Point2D origin;
    public final Size2D size;

    public Rectangle2D(Point2D origin, Size2D size) {
        this.origin = origin;
        this.size = size;
    }

    @Override
    public String toString() {
        return "[" + origin.x + ", " + origin.y + " " + size.width + "x" + size.height + "]";
    }
}
