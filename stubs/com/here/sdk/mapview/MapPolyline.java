/*
 * Stand-in for the HERE SDK's MapPolyline: a line with its colours and widths (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.Color;
import com.here.sdk.core.GeoPolyline;

/**
 * Stores geometry, widths and colours as plain fields that nothing draws; outline width and colour
 * stay 0 and null until set.
 */
public class MapPolyline {
    private GeoPolyline geometry;
    private double lineWidth;
    private Color lineColor;
    private double outlineWidth;
    private Color outlineColor;

    public MapPolyline(GeoPolyline geometry, double lineWidth, Color lineColor) {
        this.geometry = geometry;
        this.lineWidth = lineWidth;
        this.lineColor = lineColor;
    }

    public void setGeometry(GeoPolyline geometry) {
        this.geometry = geometry;
    }

    public GeoPolyline getGeometry() {
        return geometry;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setOutlineWidth(double outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    public double getOutlineWidth() {
        return outlineWidth;
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }
}
