/*
 * Gives React Native four view managers: the map, polyline, route and simple pin. It registers no
 * native modules, so everything the library offers goes through views and their props and
 * commands.
 */
package it.garrivan.reactnative.heremaps;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import it.garrivan.reactnative.heremaps.view.HereMapViewManager;
import it.garrivan.reactnative.heremaps.view.PolylineViewManager;
import it.garrivan.reactnative.heremaps.view.RouteViewManager;
import it.garrivan.reactnative.heremaps.view.SimplePinViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the library's view managers with React Native; it has no native modules.
 */
public class HereMapsPackage implements ReactPackage {

  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // With an empty list, there is nothing to call from JavaScript outside the views.
    return Collections.emptyList();
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    // Each call builds new manager instances; callers key them by their names.
    return Arrays.asList(
      new HereMapViewManager(),
      new PolylineViewManager(),
      new RouteViewManager(),
      new SimplePinViewManager()
    );
  }
}
