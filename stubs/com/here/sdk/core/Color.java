/*
 * Stand-in for the HERE SDK's Color: red, green, blue and alpha from 0 to 1 (map renderer and routing server, not served here).
 */
package com.here.sdk.core;

public class Color {
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;

    private Color(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public static Color valueOf(float red, float green, float blue, float alpha) {
        return new Color(red, green, blue, alpha);
    }

    @Override
    public String toString() {
        return String.format("rgba(%.3f, %.3f, %.3f, %.2f)", red, green, blue, alpha);
    }
}
