/*
 * Exposes RouteView to React Native as "RCTRouteView", passes JS props to it and declares its
 * "onRouteUpdated" event. The "from" and "to" maps become GeoCoordinates. A new "to" makes the
 * view compute a route and a new "from" makes it refresh one, so a route appears only once both
 * have arrived. The four styling props go straight through to the view's polyline.
 */
package it.garrivan.reactnative.heremaps.view;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.here.sdk.core.GeoCoordinates;

import java.util.Map;

public class RouteViewManager extends ViewGroupManager<RouteView> {

  public static final String REACT_CLASS = "RCTRouteView";

  @ReactProp(name = "from")
  public void setStart(RouteView view, ReadableMap coordinates) {
    // A cleared prop arrives as null and leaves the route as it is.
    if (coordinates == null) return;
    view.setStart(new GeoCoordinates(coordinates.getDouble("latitude"), coordinates.getDouble("longitude")));
  }

  @ReactProp(name = "to")
  public void setEnd(RouteView view, ReadableMap coordinates) {
    // Same rule as for "from": a cleared "to" keeps the current destination.
    if (coordinates == null) return;
    view.setEnd(new GeoCoordinates(coordinates.getDouble("latitude"), coordinates.getDouble("longitude")));
  }

  @ReactProp(name = "lineColor")
  public void setLineColor(RouteView view, String color) {
    view.setLineColor(color);
  }

  @ReactProp(name = "lineWidth")
  public void setLineWidth(RouteView view, double lineWidth) {
    view.setLineWidth(lineWidth);
  }

  @ReactProp(name = "outlineColor")
  public void setOutlineColor(RouteView view, String color) {
    view.setOutlineColor(color);
  }

  @ReactProp(name = "outlineWidth")
  public void setOutlineWidth(RouteView view, double outlineWidth) {
    view.setOutlineWidth(outlineWidth);
  }

  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    // Maps the native event name to the JS prop name, here both "onRouteUpdated". This lets
    // RouteView's dispatch reach the handler passed in that prop.
    return MapBuilder.of(
      "onRouteUpdated", MapBuilder.of("registrationName", "onRouteUpdated")
    );
  }

  @Override
  protected RouteView createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new RouteView(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

}
