/*
 * Wraps the Android LocationManager for the map view: it checks location permissions, picks GPS
 * when fine permission is granted and the network provider otherwise, serves one-shot position
 * requests, and streams continuous updates. Continuous updates arrive through the
 * android.location.LocationListener methods this class implements. They are forwarded to the
 * single PlatformLocationListener stored by startLocating. That field also marks whether locating
 * is active, so startLocating and stopLocating must alternate. stopLocating clears the field and
 * unregisters this object from the manager.
 */
package it.garrivan.reactnative.heremaps.providers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.LocationRequest;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.function.Consumer;

public class PlatformLocationProvider implements android.location.LocationListener {

  /**
   * Receives each fix while startLocating is active; onLocationChanged is the only caller.
   */
  public interface PlatformLocationListener {
    void onLocationUpdated(Location location);
  }

  /**
   * Serves both as the minimum time between continuous updates and as the interval of the one-shot
   * LocationRequest.
   */
  public static final int LOCATION_UPDATE_INTERVAL_IN_MS = 1000;

  public static final String LOG_TAG = PlatformLocationProvider.class.getName();

  private final Context context;
  /**
   * Non-null only between a successful startLocating and the next stopLocating; startLocating
   * throws while it is set.
   */
  private PlatformLocationListener platformLocationListener;
  private final LocationManager locationManager;

  public PlatformLocationProvider(Context context) {
    this.context = context;
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    // Updates that arrive after stopLocating cleared the listener are dropped here.
    if (platformLocationListener!=null)
        platformLocationListener.onLocationUpdated(location);
  }

  @Override
  public void onStatusChanged(String s, int i, Bundle bundle) {
    // Status changes are only logged; nothing else reacts to them.
    switch (i) {
      case LocationProvider.AVAILABLE:
        Log.d(LOG_TAG, "PlatformPositioningProvider status: AVAILABLE");
        break;
      case LocationProvider.OUT_OF_SERVICE:
        Log.d(LOG_TAG, "PlatformPositioningProvider status: OUT_OF_SERVICE");
        break;
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        Log.d(LOG_TAG, "PlatformPositioningProvider status: TEMPORARILY_UNAVAILABLE");
        break;
      default:
        Log.d(LOG_TAG, "PlatformPositioningProvider status: UNKNOWN");
        break;
    }
  }

  @Override
  public void onProviderEnabled(String s) {
    Log.d(LOG_TAG, "PlatformPositioningProvider enabled.");
  }

  @Override
  public void onProviderDisabled(String s) {
    Log.d(LOG_TAG, "PlatformPositioningProvider disabled.");
  }

  /**
   * True if either fine or coarse location is granted; permittedProvider then decides which
   * provider that grant allows.
   */
  public boolean hasLocationPermissions() {
    @PermissionChecker.PermissionResult final int permissionCheckFineLocation =
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    @PermissionChecker.PermissionResult final int permissionCheckCoarseLocation =
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

    return permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED
            || permissionCheckCoarseLocation == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * GPS needs fine permission, so with coarse permission alone the network provider is used.
   */
  private String permittedProvider() {
    return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
  }

  /**
   * Needs both the GPS provider switched on and the device reporting GPS hardware.
   */
  protected boolean canGetGPSPosition() {
    return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
  }

  protected boolean canGetNetworkPosition() {
    return this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Reports whether a provider is enabled, not whether the app may use it, so callers pair it with
   * hasLocationPermissions.
   */
  public boolean canDetectLocation() {
    return this.canGetGPSPosition() || this.canGetNetworkPosition();
  }


  /**
   * Without permission the callback is still invoked, with null, so callers must handle a null
   * Location. Otherwise one high-accuracy fix, from GPS if fine permission allows it, is delivered
   * on the main executor.
   */
  public void getCurrentPosition(Consumer<Location> onPositionUpdate) {
    if (!this.hasLocationPermissions()) {
        Log.d(LOG_TAG, "Cannot get current position: no permission");
        onPositionUpdate.accept(null);
      return;
    }

    LocationRequest.Builder builder = new LocationRequest.Builder(LOCATION_UPDATE_INTERVAL_IN_MS);
    builder.setQuality(LocationRequest.QUALITY_HIGH_ACCURACY);
    LocationRequest request = builder.build();
    // No cancellation signal is passed, so nothing can cancel the request once made. The result
    // goes to onPositionUpdate on the main thread's executor.
    this.locationManager.getCurrentLocation(permittedProvider(), request, null, this.context.getMainExecutor(), onPositionUpdate);
  }



  /**
   * Variant that asks for one fix matching high-accuracy criteria and reports it through a
   * LocationListener, or reports null without permission.
   */
  public void getCurrentPosition(final android.location.LocationListener onPositionUpdate){
    if (!hasLocationPermissions()) {
      Log.d(LOG_TAG, "Cannot get current position: no permission");
      onPositionUpdate.onLocationChanged((android.location.Location) null);
      return;
    }

    Criteria locationCritera = new Criteria();
    locationCritera.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    locationCritera.setAccuracy(Criteria.ACCURACY_FINE);
    // The null Looper makes the manager call back on the calling thread's looper, so this must run
    // on a thread that has one, such as the main thread.
    this.locationManager.requestSingleUpdate(locationCritera, onPositionUpdate, null);

  }

  public void startLocating(PlatformLocationListener listener) {

    // Starting twice without stopLocating throws instead of silently replacing the listener.
    if(this.platformLocationListener != null)
      throw new RuntimeException("Please stop locating before starting again.");

    // Without permission nothing is stored, so a later call can still start once permission is
    // granted.
    if(!this.hasLocationPermissions()) {
      Log.d(LOG_TAG, "No location permissions");
      return;
    }

    this.platformLocationListener  = listener;
    // Requests GPS (or, with coarse permission alone, network) updates at most every 1000 ms and only
    // after at least 1 metre of movement. They reach this object and are forwarded by onLocationChanged.
    this.locationManager.requestLocationUpdates(permittedProvider(), LOCATION_UPDATE_INTERVAL_IN_MS, 1, this);
  }

  public void stopLocating(){

    if(locationManager == null) return;

    locationManager.removeUpdates(this);
    // Clearing the listener after removeUpdates lets startLocating be called again.
    this.platformLocationListener = null;
  }
}
