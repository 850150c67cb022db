/*
 * Exposes SimplePinView to React Native as "RCTSimplePinView" and maps its props. "coordinates"
 * becomes a GeoCoordinates and "anchor" becomes an anchor point. No pinning happens here; the view
 * only stores these values until pinOnMap is called on it.
 */
package it.garrivan.reactnative.heremaps.view;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.here.sdk.core.GeoCoordinates;

public class SimplePinViewManager extends ViewGroupManager<SimplePinView> {

  public static final String REACT_CLASS = "RCTSimplePinView";

  @NonNull
  @Override
  protected SimplePinView createViewInstance(@NonNull ThemedReactContext reactContext) {
    return new SimplePinView(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @ReactProp(name = "coordinates")
  public void setCoordinates(SimplePinView view, ReadableMap coordinates) {
    // The map must hold numeric "latitude" and "longitude". A cleared prop arrives as null and
    // leaves the pin where it is.
    if (coordinates == null) return;
    view.setCoordinates(
      new GeoCoordinates(coordinates.getDouble("latitude"), coordinates.getDouble("longitude"))
    );
  }

  @ReactProp(name = "anchor")
  public void setAnchor(SimplePinView view, ReadableMap anchor) {
    if (anchor != null) {
      // A missing "x" or "y" key makes getDouble throw, so JS must send both numbers.
      view.setAnchorPoint(anchor.getDouble("x"), anchor.getDouble("y"));
    } else {
      // The default anchor point
      view.setAnchorPoint(0.5, 0.5);
    }
  }


}
