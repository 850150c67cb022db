/*
 * Draws a route between two points on a HERE map and reports its duration and distance to JS. A
 * new end point triggers a full route computation. A new start point first tries to refresh the
 * stored route from that start, and falls back to a full computation on error, on an empty result
 * or on an invalid route. Each accepted route is stored and its vertices go into the owned
 * PolylineView. The polyline is then added to the map if one is set, and an "onRouteUpdated" event
 * is sent.
 */
package it.garrivan.reactnative.heremaps.view;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.errors.InstantiationErrorException;
import com.here.sdk.mapview.MapView;
import com.here.sdk.routing.RefreshRouteOptions;
import com.here.sdk.routing.Route;
import com.here.sdk.routing.RoutingEngine;
import com.here.sdk.routing.TaxiOptions;
import com.here.sdk.routing.Waypoint;

import java.util.Arrays;
import java.util.List;

public class RouteView extends ReactRootView {
  private static final String TAG = "RouteView";
  /**
   * Created by the first RouteView constructed and shared by all later instances. If the SDK fails
   * to create it, that constructor throws a RuntimeException.
   */
  private static RoutingEngine routingEngine = null;
  private static TaxiOptions taxiOptions = null;
  private GeoCoordinates start;
  private GeoCoordinates end;
  private Route route = null;
  private MapView map = null;
  private PolylineView polyline;
  private ThemedReactContext context;

  public RouteView(@NonNull ThemedReactContext reactContext) {
    super(reactContext);
    if (RouteView.routingEngine == null) {
      try {
        RouteView.routingEngine = new RoutingEngine();
      } catch (InstantiationErrorException e) {
        throw new RuntimeException("Initialization of RoutingEngine failed: " + e.error.name());
      }
      RouteView.taxiOptions = new TaxiOptions();
      // Routes must carry a handle, because refreshRoute reads it through getRouteHandle. These
      // options are static, so the setting applies to every instance.
      RouteView.taxiOptions.routeOptions.enableRouteHandle = true;
    }
    this.polyline = new PolylineView(reactContext);
    this.context = reactContext;
  }


  public void setMap(MapView map) {
    this.map = map;
    this.map.getMapScene().addMapPolyline(this.polyline.getMapPolyline());
  }

  public void setLineColor(String color) {
    if (this.polyline != null) {
      this.polyline.setLineColor(color);
    }
  }

  public void setLineWidth(double lineWidth) {
    if (this.polyline != null) {
      this.polyline.setLineWidth(lineWidth);
    }
  }

  public void setOutlineColor(String color) {
    if (this.polyline != null) {
      this.polyline.setOutlineColor(color);
    }
  }

  public void setOutlineWidth(double outlineWidth) {
    if (this.polyline != null) {
      this.polyline.setOutlineWidth(outlineWidth);
    }
  }

  public void setEnd(GeoCoordinates end) {
    this.end = end;
    this.computeRoute();
  }

  public void setStart(GeoCoordinates start) {
    this.start = start;
    this.refreshRoute();
  }

  private boolean routeIsValid(Route r) {
    // A zero-length route is accepted only when start and end are equal, where a route of zero
    // length is expected.
    return r.getLengthInMeters() > 0 || this.start.equals(this.end);
  }

  private void refreshRoute() {
    if (this.route == null) {
      this.computeRoute();
      return;
    }
    RefreshRouteOptions refreshOptions = new RefreshRouteOptions(RouteView.taxiOptions);
    Waypoint start = new Waypoint(this.start);

    // Only the new start and the stored route's handle are passed. This path therefore needs a
    // route from an earlier computation, which the null check above ensures.
    RouteView.routingEngine.refreshRoute(this.route.getRouteHandle(), start, refreshOptions, (routingError, routes) -> {
      if (routingError != null) {
        Log.d(TAG, "Refresh route failed: " + routingError.toString());
        // fall back to a full route computation
        this.computeRoute();
        return;
      }
      if (routes.isEmpty()) {
        Log.d(TAG, "Refresh route failed: returned an empty list");
        this.computeRoute();
        return;
      }
      Route route  = routes.get(0);
      if (!routeIsValid(route)) {
        Log.d(TAG, "Refresh route failed: returned 0 length route");
        this.computeRoute();
        return;
      }
      this.onRouteUpdate(route);
      Log.d(TAG, "route refreshed");
    });
  }

  private void computeRoute() {
    // Both points must be set. Until JS has supplied both "from" and "to", prop changes only store
    // values and nothing is drawn.
    if (start == null || end == null) {
      return;
    }

    Waypoint start = new Waypoint(this.start);
    Waypoint end = new Waypoint(this.end);
    List<Waypoint> waypoints = Arrays.asList(start, end);

    // A failure here is only logged. The previous route, polyline and event state stay unchanged,
    // and no retry follows.
    RouteView.routingEngine.calculateRoute(waypoints, RouteView.taxiOptions, (routingError, routes) -> {
      if (routingError != null) {
          Log.d(TAG, "Compute route failed: " + routingError.toString());
          return;
      }
      if (routes.isEmpty()) {
        Log.d(TAG, "Compute route failed: returned an empty list");
        return;
      }
      Route route  = routes.get(0);
      if (!routeIsValid(route)) {
          Log.d(TAG, "Compute route failed: returned 0 length route");
          return;
      }
      this.onRouteUpdate(route);
      Log.d(TAG, "route computed");
    });

  }


  private void onRouteUpdate(Route route) {
    this.route = route;
    this.polyline.setGeocoordinates(route.getGeometry().vertices);
    // Skipped when no map is attached yet or after remove(). A later setMap adds the same polyline
    // object, which already holds this geometry.
    if (this.map != null) {
      this.map.getMapScene().addMapPolyline(this.polyline.getMapPolyline());
    }
    this.dispatchOnRouteUpdated();
  }


  public void remove() {
    if (this.map != null) {
      this.map.getMapScene().removeMapPolyline(this.polyline.getMapPolyline());
      // Cleared so that later route updates do not add the polyline back to the map it was just
      // removed from.
      this.map = null;
    }
  }

  private void dispatchOnRouteUpdated() {
    WritableMap event = Arguments.createMap();
    // Duration is sent as whole seconds stored in a double, and distance as an integer number of
    // meters.
    event.putDouble("duration", this.route.getDuration().getSeconds());
    event.putInt("distance", this.route.getLengthInMeters());
    // Sent as a direct event to this view's React tag. It reaches JS under the name registered in
    // RouteViewManager.
    this.context
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(this.getId(), "onRouteUpdated", event);
  }

}
