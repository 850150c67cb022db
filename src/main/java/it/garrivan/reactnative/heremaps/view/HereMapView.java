/*
 * Hosts the HERE MapView inside a React Native FrameLayout. initialize inflates the layout,
 * creates the map and a PlatformLocationProvider, and starts loading the map scene; until it runs,
 * map and locationProvider are null. React children do not become real Android children: each is
 * swapped for an empty placeholder view and turned into a map object (pin, polyline or route), and
 * the features list keeps both in the same order. Once the scene has loaded and an initial camera
 * is known, the camera flies there and location tracking starts. Each platform fix is then
 * converted to a HERE Location and drawn by a CustomLocationIndicator until stopLocating is
 * called.
 */
package it.garrivan.reactnative.heremaps.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.here.sdk.core.GeoBox;
import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.core.GeoCoordinatesUpdate;
import com.here.sdk.core.GeoOrientationUpdate;
import com.here.sdk.core.Location;
import com.here.sdk.core.Point2D;
import com.here.sdk.core.Rectangle2D;
import com.here.sdk.core.Size2D;
import com.here.sdk.gestures.GestureType;
import com.here.sdk.mapview.MapCameraAnimation;
import com.here.sdk.mapview.MapCameraAnimationFactory;
import com.here.sdk.mapview.MapError;
import com.here.sdk.mapview.MapMeasure;
import com.here.sdk.mapview.MapPolyline;
import com.here.sdk.mapview.MapScheme;
import com.here.sdk.mapview.MapView;
import com.here.time.Duration;

import it.garrivan.reactnative.heremaps.R;
import it.garrivan.reactnative.heremaps.providers.PlatformLocationProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HereMapView extends FrameLayout implements PlatformLocationProvider.PlatformLocationListener {
  /**
   * Bearing 0 and tilt 0, so fitting to a bounding box gives a north-up, untilted view.
   */
  public static final GeoOrientationUpdate DEFAULT_ORIENTATION = new GeoOrientationUpdate(0d,0d);
  /**
   * Camera distance in metres (10 km), used when fitToCoordinates gets a single point.
   */
  public static final int DEFAULT_DISTANCE = 10 * 1000;

  private MapView map;
  /**
   * The real React children, index-aligned with the placeholder views that addView inserts.
   */
  private final List<View> features = new ArrayList<>();

  // Indicates whether the scene of the map was loaded.
  private boolean isSceneLoaded = false;

  /**
   * Kept so that the scene-load callback can apply it if the prop arrives before the scene is
   * ready.
   */
  private ReadableMap initialCamera;

  private PlatformLocationProvider locationProvider = null;
  private CustomLocationIndicator locationIndicator = null;

  public HereMapView(@NonNull Context context) {
    super(context);
  }

  public void initialize(Bundle bundle) {
    inflate(getContext(), R.layout.here_map_view, this);
    this.locationProvider = new PlatformLocationProvider(getContext());
    this.map = findViewById(R.id.map_view);
    this.map.onCreate(bundle);

    // Default pinch-rotate handling is turned off so that only the listener installed below reacts
    // to pinches; two-finger pan is turned off as well.
    this.map.getGestures().disableDefaultAction(GestureType.PINCH_ROTATE);
    this.map.getGestures().disableDefaultAction(GestureType.TWO_FINGER_PAN);

    // Load a scene from the HERE SDK to render the map with a map scheme; pass a callback (lambda).
    this.map.getMapScene().loadScene(MapScheme.NORMAL_DAY, (@Nullable MapError mapError) -> {
      if (mapError != null) {
        Log.d(TAG, "Loading map failed: mapError: " + mapError.name());
        return;
      }

      // Scene was loaded successfully.
      this.isSceneLoaded = true;
      // Centering and location tracking happen here only if the initialCamera prop came before the
      // scene finished loading; setInitialCamera handles the later case by centering alone.
      if (this.initialCamera != null) {
        centerMap(this.initialCamera);
        this.locationProvider.startLocating(this);
      }
    });

    // Pinch gestures zoom the map instead of rotating it.
    this.map.getGestures().setPinchRotateListener(new HereMapViewPinchRotateListener(this.map));
  }

  /**
   * Stops the location updates that the scene load started, so the provider no longer holds this
   * view. The view manager calls it when React drops the view.
   */
  public void stopLocating() {
    this.locationProvider.stopLocating();
  }

  public void setInitialCamera(ReadableMap initialCamera) {
    // Centers at once only for the first camera and only after the scene has loaded. Otherwise the
    // stored value lets the load callback use it, and later camera props are stored without moving
    // the map.
    if (this.map != null && this.isSceneLoaded && this.initialCamera == null) {
      this.centerMap(initialCamera);
    }

    this.initialCamera = initialCamera;
  }

  private void centerMap(ReadableMap initialCamera) {
    ReadableMap center = initialCamera.getMap("center");
    GeoCoordinatesUpdate geoCoordinatesUpdate = new GeoCoordinatesUpdate(
            center.getDouble("latitude"),
            center.getDouble("longitude")
    );


    // Flies to the given centre over 500 ms, passing the map's numeric "zoom" entry as flyTo's
    // second argument.
    MapCameraAnimation animation = MapCameraAnimationFactory.flyTo(
            geoCoordinatesUpdate,
            initialCamera.getDouble("zoom"),
            Duration.ofMillis(500)
    );

    this.map.getCamera().startAnimation(animation);
  }

  public MapView getMapView() {
    return map;
  }

  public MapView.ViewPin pinView(SimplePinView pinView, GeoCoordinates position) {
    if (map == null) return null;
    return map.pinView(pinView, position);
  }

  @Override
  public void addView(View child, int index) {
    // The FrameLayout gets an empty View at the requested index instead of the child. This keeps
    // React's index bookkeeping in line, while the child itself is shown only through the map.
    super.addView(new View(getContext()), index);
    features.add(index, child);
    addFeature(child);
  }

  @Override
  public void removeViewAt(int index) {
    // Removes the placeholder and the feature at the same index, which keeps both lists aligned.
    super.removeViewAt(index);
    View child = features.remove(index);
    removeFeature(child);
  }

  @Override
  public void removeAllViews() {
    // The placeholders stand before the map view, one for each feature.
    super.removeViews(0, features.size());
    for (View feature : features) {
      removeFeature(feature);
    }
    features.clear();
  }

  /**
   * Views of any other type stay in features but put nothing on the map.
   */
  public void addFeature(View feature) {
    if (feature instanceof SimplePinView) {
      SimplePinView pinView = (SimplePinView) feature;
      pinView.pinOnMap(map);
    } else if (feature instanceof PolylineView) {
      map.getMapScene().addMapPolyline(((PolylineView) feature).getMapPolyline());
    } else if (feature instanceof RouteView) {
      RouteView route = (RouteView) feature;
      route.setMap(map);
    }
  }

  public void removeFeature(View feature) {
    if (feature instanceof SimplePinView) {
      SimplePinView pinView = (SimplePinView) feature;
      pinView.unpinFromMap(map);
    } else if (feature instanceof PolylineView) {
      map.getMapScene().removeMapPolyline(((PolylineView) feature).getMapPolyline());
    } else if (feature instanceof RouteView) {
      ((RouteView) feature).remove();
    }
  }

  public void drawPolyline(MapPolyline polyLine) {
    map.getMapScene().addMapPolyline(polyLine);
  }

  public void removePolyline(MapPolyline polyLine) {
    map.getMapScene().removeMapPolyline(polyLine);
  }

  /**
   * Sets the camera directly with lookAt, placing it distance metres from center.
   */
  public void animateCamera(GeoCoordinates center, int distance) {
    if (map == null) return;
    map.getCamera().lookAt(center, new MapMeasure(MapMeasure.Kind.DISTANCE, distance));
  }

  public void fitToCoordinates(List<GeoCoordinates> coords, double paddingTop, double paddingLeft, double paddingBottom, double paddingRight) {
    // An empty list does nothing. A single point cannot define a box, so the camera centres on it
    // at DEFAULT_DISTANCE.
    if (map == null || coords.isEmpty()) return;
    if (coords.size() < 2) {
      animateCamera(coords.get(0), DEFAULT_DISTANCE);
      return;
    }

    double width = map.getWidth();
    double height = map.getHeight();

    // Paddings are multiplied by the pixel scale before being subtracted. With scale 2, a map 1080
    // wide and left and right paddings of 20, the usable width is 1080 - 80 = 1000.
    double sizeW = width - fromPixelsToPoint(paddingRight + paddingLeft);
    double sizeH = height - fromPixelsToPoint(paddingBottom + paddingTop);

    Size2D size = new Size2D(sizeW, sizeH);
    Point2D point = new Point2D(fromPixelsToPoint(paddingLeft), fromPixelsToPoint(paddingTop));
    Rectangle2D rectangle = new Rectangle2D(point, size);

    // The box around all points is fitted into the padded rectangle, north-up and untilted.
    GeoBox geobox = GeoBox.containing(coords);
    map.getCamera().lookAt(geobox, DEFAULT_ORIENTATION, rectangle);
  }

  private double fromPixelsToPoint(Double pixels) {
    return pixels * getMapView().getPixelScale();
  }

  private void addLocationIndicator() {
    GeoCoordinates mapCenter = this.map.getCamera().getState().targetCoordinates;
    GeoCoordinates destinationGeoCoordinates = new GeoCoordinates(mapCenter.latitude, mapCenter.longitude);
    Location currentGeoCoordinates = new Location(destinationGeoCoordinates);
    currentGeoCoordinates.time = new Date();
    if (this.locationIndicator == null) {
      this.locationIndicator = new CustomLocationIndicator(this.getContext(), map);
    }
    this.locationIndicator.showIndicator(currentGeoCoordinates);
  }

  private void removeLocationIndicator() {
    this.locationIndicator.hideIndicator();
    this.locationIndicator = null;
  }

  @Override
  public void onLocationUpdated(android.location.Location location) {
    // The indicator is created lazily on the first fix, bound to the map built in initialize.
    Location hLocation = fromALocation2HLocation(location);
    if (this.locationIndicator == null) {
      this.locationIndicator = new CustomLocationIndicator(this.getContext(), map);

    }
    this.locationIndicator.onLocationUpdated(hLocation);

  }

  /**
   * Copies only latitude, longitude and accuracy; the timestamp is the time of conversion, not of
   * the fix.
   */
  private static Location fromALocation2HLocation(@NonNull android.location.Location location) {
    GeoCoordinates geoCoordinates = new GeoCoordinates(location.getLatitude(), location.getLongitude());
    Location hLocation = new Location(geoCoordinates);

    hLocation.time = new Date();
    // A zero accuracy falls back to 35 m, and the value is rounded up to whole metres, so 12.3
    // becomes 13.
    hLocation.horizontalAccuracyInMeters = Math.ceil(
            location.getAccuracy() != 0 ? location.getAccuracy() : 35d
    );
    return hLocation;
  }

  private final static String TAG = HereMapView.class.getSimpleName();
}
