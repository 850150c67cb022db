/*
 * Drives a map host through text commands under Robolectric at xhdpi density and checks the result
 * through the map view's camera, scene markers, polygons, polylines and view pins. Each test
 * starts a fresh host and loads a map with "map". It then feeds location fixes, pinch phases,
 * camera commands and child views with JSON props. The host's children and recorded events expose
 * route views and their reports. One route test swaps RouteView's static routing engine through
 * reflection to force a failed refresh.
 */
package it.garrivan.reactnative.heremaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import android.view.View;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.Location;
import com.here.sdk.core.Rectangle2D;
import com.here.sdk.mapview.MapCamera;
import com.here.sdk.mapview.MapPolyline;
import com.here.sdk.mapview.MapView;
import com.here.sdk.routing.CalculateRouteCallback;
import com.here.sdk.routing.RefreshRouteOptions;
import com.here.sdk.routing.RouteHandle;
import com.here.sdk.routing.RoutingEngine;
import com.here.sdk.routing.RoutingError;
import com.here.sdk.routing.Waypoint;

import it.garrivan.reactnative.heremaps.view.CustomLocationIndicator;
import it.garrivan.reactnative.heremaps.view.RouteView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class HereMapViewsTest {
    /**
     * Initial-camera JSON with centre 45.46, 9.19 at zoom 0. Passed to "map" it centres the new
     * map and starts locating; passed to "set map" after the load it only centres.
     */
    private static final String CAMERA = "{\"initialCamera\":{\"center\":{\"latitude\":45.46,\"longitude\":9.19},\"zoom\":0}}";
    private Example host;

    @Before
    public void startHost() {
        // A new host per test, so no map, child view or event carries over between tests.
        host = new Example().start();
    }

    private MapView mapView() {
        return host.map.getMapView();
    }

    private MapCamera.State camera() {
        return mapView().getCamera().getState();
    }

    private MapPolyline polyline(int index) {
        return mapView().getMapScene().getMapPolylines().get(index);
    }

    @Test
    public void theInitialCameraCentresOnLoadAndLocatingFollowsFixes() throws Exception {
        // Loading with an initial camera centres on it at once, before any fix arrives.
        host.handle("map " + CAMERA);
        assertEquals(new GeoCoordinates(45.46, 9.19), camera().targetCoordinates);
        host.handle("fix 45.47 9.2 0");
        // Fix arguments are latitude, longitude and horizontal accuracy. Only the last fix places
        // the marker, and there is still a single accuracy polygon, so the indicator moves instead
        // of adding shapes.
        host.handle("fix 45.48 9.21 12.3");
        assertEquals(new GeoCoordinates(45.48, 9.21), mapView().getMapScene().getMapMarkers().get(0).getCoordinates());
        assertEquals(1, mapView().getMapScene().getMapPolygons().size());
        // An accuracy of 12.3 m is expected to draw a 13 m circle.
        assertEquals(13.0, mapView().getMapScene().getMapPolygons().get(0).getGeometry().circle.radiusInMeters, 0);
        host.handle("fix 45.48 9.22 0");
        // A zero accuracy is expected to give a 35 m circle, not a zero-radius one.
        assertEquals(35.0, mapView().getMapScene().getMapPolygons().get(0).getGeometry().circle.radiusInMeters, 0);
        // a new map: the dropped one locates no more
        host.handle("map " + CAMERA);
        LocationManager locationManager = (LocationManager) host.map.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only one GPS request remains after the second load, so loading again drops the first
        // map's location updates.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void aCameraSetAfterTheLoadCentresOnceAndStartsNoLocating() throws Exception {
        // Loaded without a camera, so nothing centres and no locating starts at load.
        host.handle("map {}");
        host.handle("set map " + CAMERA);
        // A second camera set after the first is ignored: the centre stays at 45.46, 9.19, not 1,
        // 2.
        host.handle("set map {\"initialCamera\":{\"center\":{\"latitude\":1,\"longitude\":2},\"zoom\":0}}");
        host.handle("fix 45.47 9.2 5");
        assertEquals(new GeoCoordinates(45.46, 9.19), camera().targetCoordinates);
        // The fix draws no marker, because setting a camera after the load does not start
        // locating.
        assertTrue(mapView().getMapScene().getMapMarkers().isEmpty());
    }

    @Test
    public void theIndicatorIsRebuiltWhenIncomplete() throws Exception {
        host.handle("map {}");
        // Built directly on the loaded map view, outside the host, so the test controls each
        // indicator call.
        CustomLocationIndicator indicator = new CustomLocationIndicator(host.map.getContext(), mapView());
        Location location = new Location(new GeoCoordinates(45.0, 9.0));
        indicator.showIndicator(location);
        // A location without accuracy comes back from showIndicator with its accuracy field still
        // 0, so the indicator does not write into the caller's object.
        assertEquals(0.0, location.horizontalAccuracyInMeters, 0);
        indicator.hideIndicator();
        assertTrue(mapView().getMapScene().getMapMarkers().isEmpty());
        // After a hide, an update rebuilds both the marker at the new coordinates and exactly one
        // accuracy polygon.
        indicator.onLocationUpdated(new Location(new GeoCoordinates(46.0, 9.0)));
        assertEquals(new GeoCoordinates(46.0, 9.0), mapView().getMapScene().getMapMarkers().get(0).getCoordinates());
        assertEquals(1, mapView().getMapScene().getMapPolygons().size());
    }

    @Test
    public void pinchesZoomByTheSpanChange() throws Exception {
        host.handle("map {}");
        host.handle("command animateCamera [{\"latitude\":45.0,\"longitude\":9.0},1000]");
        // Pinch arguments are the phase and the span between the fingers.
        host.handle("pinch BEGIN 100");
        host.handle("pinch UPDATE 120");
        // Widening the span from 100 to 120 is expected to divide the distance by 1.03, about
        // 970.87 m.
        assertEquals(1000 / 1.03, camera().distanceToTargetInMeters, 1e-9);
        host.handle("pinch UPDATE 100");
        // Going back to the begin span restores exactly 1000 m. Zoom is worked out from the state
        // at BEGIN, not added up update by update.
        assertEquals(1000, camera().distanceToTargetInMeters, 1e-9);
        host.handle("pinch END 100");
        // An update after END, with no new BEGIN, still zooms relative to a span of 100. Halving
        // it to 50 gives 1000 / 1.075, about 930.23 m.
        host.handle("pinch UPDATE 50");
        assertEquals(1000 / 1.075, camera().distanceToTargetInMeters, 1e-9);
    }

    @Test
    public void commandsMoveTheCamera() throws Exception {
        host.handle("map {}");
        host.handle("command animateCamera [{\"latitude\":45.0,\"longitude\":9.0},5000]");
        assertEquals(new GeoCoordinates(45.0, 9.0), camera().targetCoordinates);
        assertEquals(5000, camera().distanceToTargetInMeters, 0);

        // Padding keys are top, left, bottom and right, in dp.
        host.handle("command fitToCoordinates [[{\"latitude\":45.4,\"longitude\":9.1},{\"latitude\":45.6,\"longitude\":9.3}],{\"top\":10,\"left\":20,\"bottom\":30,\"right\":40}]");
        // The target is the centre of the two points' bounding box: 45.5, 9.2.
        assertEquals(new GeoCoordinates(45.5, 9.2), camera().targetCoordinates);
        Rectangle2D rectangle = mapView().getCamera().getTargetRectangle();
        // At xhdpi one dp is two pixels, so left 20 and top 10 give origin 40, 20. Taking off 120
        // px of side padding and 80 px of top and bottom padding leaves 960 by 1840, which matches
        // a 1080 by 1920 view.
        assertEquals("[40.0, 20.0 960.0x1840.0]", rectangle.toString());

        host.handle("command fitToCoordinates [[{\"latitude\":44.0,\"longitude\":8.0}]]");
        assertEquals(new GeoCoordinates(44.0, 8.0), camera().targetCoordinates);
        // A single point has no span to fit, so the camera centres on it at 10000 m.
        assertEquals(10000, camera().distanceToTargetInMeters, 0);
        host.handle("command fitToCoordinates [[]]");
        // An empty list leaves the camera where it was.
        assertEquals(new GeoCoordinates(44.0, 8.0), camera().targetCoordinates);
    }

    @Test
    public void pinsKeepTheirCoordinatesAndAnchorAcrossPinning() throws Exception {
        host.handle("map {}");
        // The add command gives a child key, the native view type and its initial props as JSON.
        host.handle("add pin RCTSimplePinView {\"coordinates\":{\"latitude\":45.1,\"longitude\":9.1},\"anchor\":{\"x\":0.2,\"y\":1}}");
        MapView.ViewPin pin = mapView().getViewPins().get(0);
        assertEquals(new GeoCoordinates(45.1, 9.1), pin.getGeoCoordinates());
        assertEquals("(0.2, 1.0)", pin.getAnchorPoint().toString());
        host.handle("set pin {\"coordinates\":{\"latitude\":45.2,\"longitude\":9.2},\"anchor\":null}");
        host.handle("set pin {\"coordinates\":null}");
        // Null coordinates leave the previous position in place rather than clearing it.
        assertEquals(new GeoCoordinates(45.2, 9.2), pin.getGeoCoordinates());
        // A null anchor falls back to the centre, 0.5, 0.5.
        assertEquals("(0.5, 0.5)", pin.getAnchorPoint().toString());
        host.handle("remove pin");
        assertTrue(mapView().getViewPins().isEmpty());
    }

    @Test
    public void polylinesTakeTheirPointsColoursAndWidths() throws Exception {
        host.handle("map {}");
        // A zero line width and a negative outline width test the width bounds. The outline colour
        // has no leading '#' and must still parse.
        host.handle("add line RCTPolylineView {\"coordinates\":[{\"latitude\":45.0,\"longitude\":9.0},{\"latitude\":45.1,\"longitude\":9.1}],"
                + "\"lineColor\":\"#FF8000\",\"lineWidth\":0,\"outlineColor\":\"0000FF\",\"outlineWidth\":-3}");
        MapPolyline line = polyline(0);
        assertEquals(2, line.getGeometry().vertices.size());
        // FF8000 becomes 255/255, 128/255 = 0.502 and 0, at full alpha.
        assertEquals("rgba(1.000, 0.502, 0.000, 1.00)", line.getLineColor().toString());
        assertEquals("rgba(0.000, 0.000, 1.000, 1.00)", line.getOutlineColor().toString());
        // A zero line width is expected to become 4, and the negative outline width is expected to
        // become 0.
        assertEquals(4.0, line.getLineWidth(), 0);
        assertEquals(0.0, line.getOutlineWidth(), 0);
        host.handle("set line {\"coordinates\":[{\"latitude\":46.0,\"longitude\":9.0}],\"lineWidth\":7}");
        // A one-point coordinate list is not applied, so the line keeps its old vertices, while
        // the width change in the same props is applied.
        assertEquals(new GeoCoordinates(45.1, 9.1), line.getGeometry().vertices.get(1));
        assertEquals(7.0, line.getLineWidth(), 0);
        host.handle("remove line");
        assertTrue(mapView().getMapScene().getMapPolylines().isEmpty());
    }

    @Test
    public void routesAreDrawnAndReportedAndANewStartRefreshesThem() throws Exception {
        host.handle("map {}");
        host.handle("add route RCTRouteView {\"from\":{\"latitude\":45.0,\"longitude\":9.0},\"to\":{\"latitude\":45.1,\"longitude\":9.0},\"lineWidth\":5}");
        View route = host.children.get("route");
        int length = (int) Math.round(new GeoCoordinates(45.0, 9.0).distanceTo(new GeoCoordinates(45.1, 9.0)));
        // The expected duration is the length travelled at 30 km/h (30 / 3.6 ≈ 8.33 m/s), rounded.
        // For 0.1° of latitude, roughly 11120 m, that is about 1334 s.
        assertEquals("onRouteUpdated #" + route.getId() + " {duration=" + (double) Math.round(length / (30 / 3.6))
                + ", distance=" + length + "}", host.events.get(0));
        assertEquals(new GeoCoordinates(45.1, 9.0), polyline(0).getGeometry().vertices.get(1));
        assertEquals(5.0, polyline(0).getLineWidth(), 0);

        // Moving only the start refreshes the route and reports again.
        host.handle("set route {\"from\":{\"latitude\":45.05,\"longitude\":9.0}}");
        // Null endpoints are ignored: there is no third event, the start stays at 45.05, and only
        // one polyline remains.
        host.handle("set route {\"from\":null,\"to\":null}");
        assertEquals(new GeoCoordinates(45.05, 9.0), polyline(0).getGeometry().vertices.get(0));
        assertEquals(2, host.events.size());
        assertEquals(1, mapView().getMapScene().getMapPolylines().size());
    }

    @Test
    public void aZeroLengthRouteIsTakenOnlyBetweenEqualPoints() throws Exception {
        host.handle("map {}");
        // Endpoints 0.0000001° apart are distinct points, so no route is reported for them.
        host.handle("add near RCTRouteView {\"from\":{\"latitude\":45.0,\"longitude\":9.0},\"to\":{\"latitude\":45.0,\"longitude\":9.0000001}}");
        assertTrue(host.events.isEmpty());
        // Identical endpoints do report a route, with distance 0.
        host.handle("add same RCTRouteView {\"from\":{\"latitude\":45.0,\"longitude\":9.0},\"to\":{\"latitude\":45.0,\"longitude\":9.0}}");
        assertEquals(1, host.events.size());
        assertTrue(host.events.get(0).endsWith("distance=0}"));
    }

    @Test
    public void aFailedRefreshFallsBackToAFullComputation() throws Exception {
        host.handle("map {}");
        host.handle("add route RCTRouteView {\"from\":{\"latitude\":45.0,\"longitude\":9.0},\"to\":{\"latitude\":45.1,\"longitude\":9.0}}");
        // routingEngine is a static field of RouteView, so it is read and written with null as the
        // instance.
        Field engine = RouteView.class.getDeclaredField("routingEngine");
        engine.setAccessible(true);
        Object real = engine.get(null);
        // This engine fails every refresh with INVALID_PARAMETER, so moving the start must take
        // the fallback path.
        engine.set(null, new RoutingEngine() {
            @Override
            public void refreshRoute(RouteHandle handle, Waypoint start, RefreshRouteOptions options, CalculateRouteCallback callback) {
                callback.onRouteCalculated(RoutingError.INVALID_PARAMETER, null);
            }
        });
        try {
            host.handle("set route {\"from\":{\"latitude\":44.9,\"longitude\":9.0}}");
        } finally {
            // The static engine is put back even if the command throws; otherwise it would stay
            // swapped for later tests in the same process.
            engine.set(null, real);
        }
        // A second event and a polyline starting at 44.9 show that the route was computed in full
        // after the failed refresh.
        assertEquals(2, host.events.size());
        assertEquals(new GeoCoordinates(44.9, 9.0), polyline(0).getGeometry().vertices.get(0));
    }
}
