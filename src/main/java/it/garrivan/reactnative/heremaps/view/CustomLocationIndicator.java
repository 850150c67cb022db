/*
 * Draws a position on a HERE MapView as a pin marker plus a translucent circle whose radius is the
 * location's horizontal accuracy in metres. Both map objects are created and added to the map
 * scene on the first showIndicator call that finds a loaded scene, then moved in place by later
 * updates. hideIndicator removes them and clears the fields, so the next update rebuilds them.
 * Nothing is drawn unless a parent MapView was passed to the constructor.
 */
package it.garrivan.reactnative.heremaps.view;

import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactRootView;
import com.here.sdk.core.Color;
import com.here.sdk.core.GeoCircle;
import com.here.sdk.core.GeoPolygon;
import com.here.sdk.core.Location;
import com.here.sdk.mapview.MapImage;
import com.here.sdk.mapview.MapImageFactory;
import com.here.sdk.mapview.MapMarker;
import com.here.sdk.mapview.MapPolygon;
import com.here.sdk.mapview.MapView;

import it.garrivan.reactnative.heremaps.R;

public class CustomLocationIndicator extends ReactRootView {
  /**
   * RGBA components in the range 0 to 1; the 0.20 alpha keeps the map visible under the circle.
   */
  private final static Color ACCURACY_FILL_COLOR = Color.valueOf(0.0f, 0.505f, 0.784f, 0.20f);
  private final static double ACCURACY_RADIOUS = 0.0;

  private final Context context;
  /**
   * Null until the first show with a loaded scene, and again after hideIndicator.
   */
  private MapPolygon accurancyCircle;
  private MapMarker positionMarker;
  private MapView parentMap;


  public CustomLocationIndicator(Context context) {
    this(context, null);
  }

  public CustomLocationIndicator(Context context, MapView parentMap) {
    super(context);
    this.context = context;
    this.parentMap = parentMap;
  }

  public void showIndicator(Location location){
    Log.d("CUSTOM", "show indicator called");

    normalizeAccuracy(location);
    // Without a map or a loaded scene nothing is drawn and the fields stay null, so the next
    // onLocationUpdated tries again.
    if(this.parentMap == null || this.parentMap.getMapScene() == null) return;

    MapImage pinImage = MapImageFactory.fromResource(this.context.getResources(), R.drawable.location_marker);
    if(this.positionMarker == null) {
      this.positionMarker = new MapMarker(location.coordinates, pinImage);
      this.parentMap.getMapScene().addMapMarker(this.positionMarker);
    } else {
      this.positionMarker.setCoordinates(location.coordinates);
    }

    if(this.accurancyCircle == null) {
      this.accurancyCircle = createMapPolygon(location, location.horizontalAccuracyInMeters, ACCURACY_FILL_COLOR);
      this.parentMap.getMapScene().addMapPolygon(this.accurancyCircle);

    } else {

      this.accurancyCircle.setGeometry(new GeoPolygon(new GeoCircle(location.coordinates, location.horizontalAccuracyInMeters)));

    }

   }



  public void hideIndicator(){
    if(this.accurancyCircle != null) {
      this.parentMap.getMapScene().removeMapPolygon(this.accurancyCircle);
      this.accurancyCircle = null;
    }

    if(this.positionMarker != null) {
      this.parentMap.getMapScene().removeMapMarker(this.positionMarker);
      this.positionMarker = null;
    }
  }

  public static MapPolygon createMapPolygon(Location location, double radiousInMeters, Color color) {

    return new MapPolygon(new GeoPolygon(new GeoCircle(location.coordinates, radiousInMeters)), color);
  }

  public void onLocationUpdated(Location location) {
    normalizeAccuracy(location);
    // Existing objects are moved only when both exist. Otherwise hide-then-show rebuilds them,
    // which also clears a state where only one of the two is present.
    if (this.positionMarker != null && this.accurancyCircle!=null) {

      this.positionMarker.setCoordinates(location.coordinates);
      this.accurancyCircle.setGeometry(new GeoPolygon(new GeoCircle(location.coordinates, location.horizontalAccuracyInMeters)));
    } else {
      hideIndicator();
      showIndicator(location);
    }

  }

  /**
   * Changes the given location in place and returns the same object. A null or zero accuracy is
   * replaced with ACCURACY_RADIOUS before any circle is built, so the GeoCircle constructors never
   * unbox a null Double.
   */
  private static final Location normalizeAccuracy(Location location){

    if(location.horizontalAccuracyInMeters == null || location.horizontalAccuracyInMeters == 0d ){
      location.horizontalAccuracyInMeters = ACCURACY_RADIOUS;
    }
    return location;
  }
}
