/*
 * Stand-in for the HERE SDK's MapView: a plain solid-coloured view that keeps its scene, camera, gestures and pinned views (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.here.sdk.core.Anchor2D;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.gestures.Gestures;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    public class ViewPin {
        private final View view;
        private GeoCoordinates geoCoordinates;
        private Anchor2D anchorPoint = new Anchor2D(0.5, 0.5);

        ViewPin(View view, GeoCoordinates geoCoordinates) {
            this.view = view;
            this.geoCoordinates = geoCoordinates;
        }

        public void setGeoCoordinates(GeoCoordinates geoCoordinates) {
            this.geoCoordinates = geoCoordinates;
        }

        public GeoCoordinates getGeoCoordinates() {
            return geoCoordinates;
        }

        public void setAnchorPoint(Anchor2D anchorPoint) {
            this.anchorPoint = anchorPoint;
        }

        public Anchor2D getAnchorPoint() {
            return anchorPoint;
        }
    }

    private final MapScene mapScene = new MapScene();
    private final MapCamera camera = new MapCamera(this);
    private final Gestures gestures = new Gestures();
    private final List<ViewPin> viewPins = new ArrayList<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub only paints a solid colour, while the HERE SDK's MapView renders the map.
        setBackgroundColor(0xFFE4EBD8);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public MapScene getMapScene() {
        return mapScene;
    }

    public MapCamera getCamera() {
        return camera;
    }

    public Gestures getGestures() {
        return gestures;
    }

    public float getPixelScale() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * This stub only records the pin, while the HERE SDK shows the view on the map at these
     * coordinates.
     */
    public ViewPin pinView(View view, GeoCoordinates geoCoordinates) {
        ViewPin pin = new ViewPin(view, geoCoordinates);
        viewPins.add(pin);
        return pin;
    }

    public void unpinView(View view) {
        viewPins.removeIf(pin -> pin.view == view);
    }

    public List<ViewPin> getViewPins() {
        return viewPins;
    }
}
