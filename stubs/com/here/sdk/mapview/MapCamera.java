/*
 * Stand-in for the HERE SDK's MapCamera: keeps its target and distance; a box is fitted into the view rectangle given, at about one metre of ground per metre of distance across the view height (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import com.here.sdk.core.GeoBox;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoOrientationUpdate;
import com.here.sdk.core.Rectangle2D;

/**
 * Holds camera state as plain fields and renders nothing; getState reports whatever the last
 * lookAt, animation or distance call set.
 */
public class MapCamera {
    public static class State {
        public final GeoCoordinates targetCoordinates;
        public final double distanceToTargetInMeters;

        State(GeoCoordinates targetCoordinates, double distanceToTargetInMeters) {
            this.targetCoordinates = targetCoordinates;
            this.distanceToTargetInMeters = distanceToTargetInMeters;
        }
    }

    private final MapView mapView;
    private GeoCoordinates target = new GeoCoordinates(0, 0);
    private double distance = 10000;
    private Rectangle2D targetRectangle;

    MapCamera(MapView mapView) {
        this.mapView = mapView;
    }

    public State getState() {
        return new State(target, distance);
    }

    public Rectangle2D getTargetRectangle() {
        return targetRectangle;
    }

    /**
     * Jumps straight to the destination and ignores bow factor and duration, where the HERE SDK
     * flies there over time.
     */
    public void startAnimation(MapCameraAnimation animation) {
        target = new GeoCoordinates(animation.destination.latitude, animation.destination.longitude);
    }

    public void lookAt(GeoCoordinates target, MapMeasure measure) {
        this.target = target;
        distance = measure.value;
    }

    public void lookAt(GeoBox box, GeoOrientationUpdate orientation, Rectangle2D viewRectangle) {
        GeoCoordinates sw = box.southWestCorner;
        GeoCoordinates ne = box.northEastCorner;
        target = new GeoCoordinates((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double boxHeight = sw.distanceTo(new GeoCoordinates(ne.latitude, sw.longitude));
        double boxWidth = new GeoCoordinates(target.latitude, sw.longitude).distanceTo(new GeoCoordinates(target.latitude, ne.longitude));
        double viewHeight = mapView.getHeight();
        if (viewRectangle.size.width > 0 && viewRectangle.size.height > 0 && viewHeight > 0) {
            distance = Math.max(boxHeight / viewRectangle.size.height, boxWidth / viewRectangle.size.width) * viewHeight;
        } else {
            distance = Math.max(boxHeight, boxWidth);
        }
        targetRectangle = viewRectangle;
    }

    public void setDistanceToTarget(double distance) {
        this.distance = distance;
    }
}
