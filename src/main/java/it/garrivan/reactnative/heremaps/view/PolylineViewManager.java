/*
 * Exposes a native polyline view to React Native under the name "RCTPolylineView". React Native
 * builds one PolylineView per JS element through createViewInstance, then calls the matching
 * @ReactProp setter each time a prop changes. Each setter forwards its value to the view. Only
 * "coordinates" is converted first, from a JS array of latitude/longitude maps to a list of
 * GeoCoordinates.
 */
package it.garrivan.reactnative.heremaps.view;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.here.sdk.core.GeoCoordinates;

import java.util.ArrayList;

public class PolylineViewManager extends ViewGroupManager<PolylineView> {

  public static final String REACT_CLASS = "RCTPolylineView";

  @Override
  protected PolylineView createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new PolylineView(reactContext);
  }

  @ReactProp(name = "coordinates")
  public void setCoordinates(PolylineView view, ReadableArray coordinates) {
    // Each entry must be a map with numeric "latitude" and "longitude". The array order is kept,
    // and an empty array gives an empty list. A cleared prop arrives as null and leaves the line as
    // it is.
    if (coordinates == null) return;
    // Sized to the array length, so the loop below adds entries without growing the list.
    ArrayList<GeoCoordinates> geoCoordinates = new ArrayList<>(coordinates.size());
    for (int i = 0; i < coordinates.size(); i++) {
      ReadableMap coordinate = coordinates.getMap(i);
      geoCoordinates.add(
        new GeoCoordinates(coordinate.getDouble("latitude"), coordinate.getDouble("longitude"))
      );
    }
    // The list is handed over only after every entry has been converted, so an entry that fails to
    // convert stops the method before the view receives any new point.
    view.setGeocoordinates(geoCoordinates);
  }

  @ReactProp(name = "lineColor")
  public void setLineColor(PolylineView view, String color) {
    view.setLineColor(color);
  }

  @ReactProp(name = "lineWidth")
  public void setLineWidth(PolylineView view, double lineWidth) {
    view.setLineWidth(lineWidth);
  }

  @ReactProp(name = "outlineColor")
  public void setOutlineColor(PolylineView view, String color) {
    view.setOutlineColor(color);
  }

  @ReactProp(name = "outlineWidth")
  public void setOutlineWidth(PolylineView view, double outlineWidth) {
    view.setOutlineWidth(outlineWidth);
  }

  @NonNull
  @Override
  public String getName() {
    // The JS side must refer to the native component by this exact string.
    return REACT_CLASS;
  }

}
