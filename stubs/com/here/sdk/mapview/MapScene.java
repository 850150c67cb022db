/*
 * Stand-in for the HERE SDK's MapScene: keeps the markers, polygons and polylines it is given, each once, and loads at once, answering through the main thread queue (map renderer and routing server, not served here).
 */
package com.here.sdk.mapview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MapScene {
    public interface LoadSceneCallback {
        void onLoadScene(MapError mapError);
    }

    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapPolygon> polygons = new ArrayList<>();
    private final List<MapPolyline> polylines = new ArrayList<>();

    public void loadScene(MapScheme scheme, LoadSceneCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoadScene(null));
    }

    public void addMapMarker(MapMarker marker) {
        if (!markers.contains(marker)) markers.add(marker);
    }

    public void removeMapMarker(MapMarker marker) {
        markers.remove(marker);
    }

    public void addMapPolygon(MapPolygon polygon) {
        if (!polygons.contains(polygon)) polygons.add(polygon);
    }

    public void removeMapPolygon(MapPolygon polygon) {
        polygons.remove(polygon);
    }

    public void addMapPolyline(MapPolyline polyline) {
        if (!polylines.contains(polyline)) polylines.add(polyline);
    }

    public void removeMapPolyline(MapPolyline polyline) {
        polylines.remove(polyline);
    }

    public List<MapMarker> getMapMarkers() {
        return markers;
    }

    public List<MapPolygon> getMapPolygons() {
        return polygons;
    }

    public List<MapPolyline> getMapPolylines() {
        return polylines;
    }
}
