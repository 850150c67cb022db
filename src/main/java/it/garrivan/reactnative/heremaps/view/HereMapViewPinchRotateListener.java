/*
 * Turns pinch gestures on a HERE MapView into zoom. Each update compares the current two-finger
 * span with the span from the previous event and scales the camera distance by a factor from
 * interpolate. Spreading the fingers divides the distance, which zooms in, and pinching them
 * together multiplies it, which zooms out.
 */
package it.garrivan.reactnative.heremaps.view;

import androidx.annotation.NonNull;

import com.here.sdk.core.Angle;
import com.here.sdk.core.Point2D;
import com.here.sdk.gestures.GestureState;
import com.here.sdk.gestures.PinchRotateListener;
import com.here.sdk.mapview.MapView;

public class HereMapViewPinchRotateListener implements PinchRotateListener {

    private MapView map;
    /**
     * Span from the previous BEGIN or UPDATE event; reset to 0 at END.
     */
    double startingDistance = 0;

    public HereMapViewPinchRotateListener(MapView map) {
        this.map = map;
    }

    private void zoomByDistance(double distance) {
        double currentDistance = this.map.getCamera().getState().distanceToTargetInMeters;
        // Example: a span growth of 20 gives interpolate(20) = 1.03, so a distance of 1000 m
        // becomes about 971 m; a shrink of 20 gives 1030 m.
        if (distance > 0)
            this.map.getCamera().setDistanceToTarget(currentDistance / interpolate(distance));
        else
            this.map.getCamera().setDistanceToTarget(currentDistance * interpolate(-distance));
    }

    @Override
    public void onPinchRotate(@NonNull GestureState gestureState, @NonNull Point2D now, @NonNull Point2D before, double twoFingerSpanDistance, @NonNull Angle twoFingerSpanAngle) {
        // BEGIN only records the span, so the first zoom step is measured from where the gesture
        // started.
        if (gestureState.equals(GestureState.UPDATE) || (gestureState.equals(GestureState.END))) {
            this.zoomByDistance(twoFingerSpanDistance - this.startingDistance);
        }
        if (gestureState.equals(GestureState.BEGIN) || gestureState.equals(GestureState.UPDATE)) {
            this.startingDistance = twoFingerSpanDistance;
        } else if (gestureState.equals(GestureState.END)) {
            this.startingDistance = 0;
        }
    }

    /**
     * Translates the input value interval [0-100] into the zoom level interval [1-1.15]
     *
     * @param x the value in interval [0-100]
     */
    private double interpolate(double x) {
        return (x - 0) * (1.15 - 1) / (100 - 0) + 1;
    }
}
