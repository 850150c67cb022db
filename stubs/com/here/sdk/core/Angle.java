/*
 * Stand-in for the HERE SDK's Angle (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Angle {
    public final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }
}
