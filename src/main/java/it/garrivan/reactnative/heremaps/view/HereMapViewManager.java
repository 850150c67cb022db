/*
 * Exposes HereMapView to React Native as RCTHereMapView. It builds and initializes each view,
 * forwards the initialCamera prop, and turns the animateCamera and fitToCoordinates commands into
 * calls on the view. When React drops a view, it stops that view's location updates before the
 * default teardown runs.
 */
package it.garrivan.reactnative.heremaps.view;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.here.sdk.core.GeoCoordinates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HereMapViewManager extends ViewGroupManager<HereMapView> {
  public static final String REACT_CLASS = "RCTHereMapView";

  public static final int COMMAND_ANIMATE_CAMERA = 1;
  public static final int COMMAND_FIT_TO_COORDINATES = 2;

  /**
   * Gives the names JavaScript uses to dispatch commands, mapped to the ids that receiveCommand
   * switches on.
   */
  @Override
  public @Nullable
  Map<String, Integer> getCommandsMap() {
    super.getCommandsMap();

    Map<String, Integer> map = new HashMap<>();
    map.put("animateCamera", COMMAND_ANIMATE_CAMERA);
    map.put("fitToCoordinates", COMMAND_FIT_TO_COORDINATES);

    return map;
  }

  /**
   * Expects a map with numeric latitude and longitude keys.
   */
  GeoCoordinates fromReadableMapToGeoCoordinate(ReadableMap point) {
    return new GeoCoordinates(point.getDouble("latitude"), point.getDouble("longitude"));
  }

  @Override
  public void receiveCommand(@NonNull HereMapView root, int commandId, @Nullable ReadableArray args) {
    // Unknown command ids fall through without effect.
    switch (commandId) {
      case COMMAND_ANIMATE_CAMERA:
        Log.d("HereMapView", "Animating camera");
        // Arguments: a point map at index 0 and an integer distance in metres at index 1.
        GeoCoordinates point = fromReadableMapToGeoCoordinate(args.getMap(0));
        int distance = args.getInt(1);
        root.animateCamera(point, distance);
        break;
      case COMMAND_FIT_TO_COORDINATES:
        Log.d("HereMapView", "Fitting to coordinates");
        // Index 0 holds the list of points; an empty list is logged and ignored before any
        // conversion.
        ReadableArray nodes = args.getArray(0);
        if (nodes.size() == 0) {
          Log.e("HereMapView", "Calling fitToCoordinates with 0 points");
          return;
        }
        List<GeoCoordinates> coords = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
          coords.add(fromReadableMapToGeoCoordinate(nodes.getMap(i)));
        }

        double paddingTop = 0;
        double paddingLeft = 0;
        double paddingBottom = 0;
        double paddingRight = 0;
        // The padding map at index 1 is optional, and any missing side stays 0; for example {top:
        // 40} pads only the top, by 40.
        if (args.size() > 1 && !args.isNull(1)) {
          ReadableMap padding = args.getMap(1);
          if (padding.hasKey("top")) paddingTop = padding.getDouble("top");
          if (padding.hasKey("left")) paddingLeft = padding.getDouble("left");
          if (padding.hasKey("bottom")) paddingBottom = padding.getDouble("bottom");
          if (padding.hasKey("right")) paddingRight = padding.getDouble("right");
        }

        root.fitToCoordinates(coords, paddingTop, paddingLeft, paddingBottom, paddingRight);
        break;
    }
  }

  @NonNull
  @Override
  protected HereMapView createViewInstance(@NonNull ThemedReactContext reactContext) {
    HereMapView view = new HereMapView(reactContext);
    // A null bundle starts the map with no saved state; initialize also starts the asynchronous
    // scene load.
    view.initialize(null);
    return view;
  }

  @ReactProp(name = "initialCamera")
  public void setInitialCamera(HereMapView view, ReadableMap camera) {
    view.setInitialCamera(camera);
  }

  /**
   * Delegates to the view so that its placeholders and map features are cleared together.
   */
  @Override
  public void removeAllViews(HereMapView parent) {
    parent.removeAllViews();
  }

  @Override
  public void onDropViewInstance(@NonNull HereMapView view) {
    // The view is gone for good, so the location updates started for it end with it.
    view.stopLocating();
    super.onDropViewInstance(view);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
