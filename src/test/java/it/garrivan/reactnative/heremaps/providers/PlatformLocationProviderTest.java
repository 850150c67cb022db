/*
 * Checks PlatformLocationProvider against Robolectric's location manager: permission gating, the
 * one-shot current position in both its consumer and listener forms, continuous locating with
 * start and stop, and whether location can be detected at all. setUp enables the GPS provider and
 * builds a provider on the test application. fix() then feeds simulated locations and drains the
 * main looper, so callbacks arrive before the assertions.
 */
package it.garrivan.reactnative.heremaps.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformLocationProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every location handed to any callback, nulls included, in arrival order.
     */
    private final List<Location> received = new ArrayList<>();
    private ShadowLocationManager locationManager;
    private PlatformLocationProvider provider;

    @Before
    public void setUp() {
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        provider = new PlatformLocationProvider(app);
    }

    private void fix(double latitude) {
        fix(latitude, LocationManager.GPS_PROVIDER);
    }

    private void fix(double latitude, String provider) {
        // Advances the main looper's clock two seconds before each fix, so successive fixes are
        // spaced apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(9.0);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        // Runs the callbacks the simulated fix posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPermissionEveryAnswerIsNullAndNothingStarts() {
        // The cast picks the Consumer overload, because getCurrentPosition also takes a
        // LocationListener.
        provider.getCurrentPosition((java.util.function.Consumer<Location>) received::add);
        provider.getCurrentPosition(new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                received.add(location);
            }
        });
        provider.startLocating(received::add);
        fix(45.0);
        // Both one-shot requests answer null, and startLocating receives nothing, so the 45.0 fix
        // adds no third entry.
        assertEquals(2, received.size());
        assertNull(received.get(0));
        assertNull(received.get(1));
        assertFalse(provider.hasLocationPermissions());
    }

    @Test
    public void currentPositionInBothForms() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider.getCurrentPosition((java.util.function.Consumer<Location>) received::add);
        provider.getCurrentPosition(new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                received.add(location);
            }
        });
        // One fix answers both pending requests.
        fix(45.5);
        assertEquals(2, received.size());
        assertEquals(45.5, received.get(0).getLatitude(), 0);
        assertEquals(45.5, received.get(1).getLatitude(), 0);
    }

    @Test
    public void coarsePermissionAloneLocatesByNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        provider.getCurrentPosition((java.util.function.Consumer<Location>) received::add);
        provider.startLocating(received::add);
        fix(45.0, LocationManager.NETWORK_PROVIDER);
        // With only coarse permission, a network fix reaches both the one-shot request and the
        // running locator.
        assertEquals(2, received.size());
    }

    @Test
    public void locatingRunsFromStartToStopAndStartsOnlyOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider.startLocating(received::add);
        fix(45.0);
        try {
            // Starting while already locating throws, with exactly this message.
            provider.startLocating(received::add);
            fail("a second start");
        } catch (RuntimeException e) {
            assertEquals("Please stop locating before starting again.", e.getMessage());
        }
        provider.stopLocating();
        // Sent after stop, so it must not be received.
        fix(46.0);
        provider.startLocating(received::add);
        fix(47.0);
        // Only 45.0 and 47.0 arrive. The rejected second start left no listener behind, and a
        // restart after stop works.
        assertEquals(2, received.size());
        assertEquals(47.0, received.get(1).getLatitude(), 0);
    }

    @Test
    public void locationIsDetectableByGpsWithItsHardwareOrByNetwork() {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        // GPS is enabled in setUp, yet with no GPS hardware and the network provider off, location
        // cannot be detected.
        assertFalse(provider.canDetectLocation());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        assertTrue(provider.canDetectLocation());
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider alone is enough.
        assertTrue(provider.canDetectLocation());
    }
}
