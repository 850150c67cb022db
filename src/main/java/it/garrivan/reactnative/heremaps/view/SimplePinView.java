/*
 * Holds a React view that a HERE MapView pins at a geographic point. Coordinates and anchor are
 * stored even before the view is pinned, and pinOnMap applies both to the new pin. While the view
 * is unpinned, the setters only store values.
 */
package it.garrivan.reactnative.heremaps.view;

import android.content.Context;

import com.facebook.react.ReactRootView;
import com.here.sdk.core.Anchor2D;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.mapview.MapView;

public class SimplePinView extends ReactRootView {
  private GeoCoordinates coordinates;
  private MapView.ViewPin pin;
  private Anchor2D anchor;

  public SimplePinView(Context context) {
    super(context);
  }

  public void setCoordinates(GeoCoordinates coordinates) {
    this.coordinates = coordinates;
    if (this.pin != null) {
      this.pin.setGeoCoordinates(this.coordinates);
    }
  }

  public GeoCoordinates getCoordinates() {
    return this.coordinates;
  }

  public void pinOnMap(MapView map) {
    this.pin = map.pinView(this, this.getCoordinates());
    if (this.anchor != null) {
      this.setAnchorPoint(this.anchor.horizontal, this.anchor.vertical);
    }
  }

  public void unpinFromMap(MapView map) {
    // Cleared so that setters called after unpinning no longer reach the old pin.
    this.pin = null;
    map.unpinView(this);
  }

  public void setAnchorPoint(double x, double y) {
    this.anchor = new Anchor2D(x, y);
    if (this.pin != null) {
      this.pin.setAnchorPoint(this.anchor);
    }
  }
}
