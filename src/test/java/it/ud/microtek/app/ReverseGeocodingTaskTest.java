/*
 * Runs ReverseGeocodingTask against a shadowed Geocoder and checks the short and full address text
 * it reports. Each geocode() call sets the shadow's static answer, runs the task inline, then
 * drains the main looper. The callback's arguments are stored in outcome as success|short|full.
 */
package it.ud.microtek.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReverseGeocodingTaskTest.FixedGeocoder.class)
public class ReverseGeocodingTaskTest {
    private String outcome;

    /**
     * A geocoder that answers the addresses set here (null for no match), or fails.
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * These are static because Robolectric builds its own shadow instance; each geocode() call
         * resets both fields.
         */
        static List<Address> addresses;
        static boolean fails;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (fails) throw new IOException("service not available");
            return addresses;
        }
    }

    private void geocode(String... lines) {
        Address address = new Address(Locale.ITALY);
        for (int i = 0; lines != null && i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        // An empty argument list makes the geocoder fail, and null makes it return no match.
        FixedGeocoder.fails = lines != null && lines.length == 0;
        FixedGeocoder.addresses = lines == null ? null : Collections.singletonList(address);
        ReverseGeocodingTask task = new ReverseGeocodingTask((success, shortAddress, fullAddress) ->
                outcome = success + "|" + shortAddress + "|" + fullAddress,
                RuntimeEnvironment.getApplication(), 41.9, 12.5, 1);
        // Runnable::run executes the background work on this thread; idling the main looper then
        // delivers the result.
        task.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsShortAndFullAddressText() {
        geocode("Via Roma 1", "00100 Roma RM", "Italia");
        // With three lines, the short address is the first two joined by a newline and the full
        // address is all three.
        assertEquals("true|Via Roma 1\n00100 Roma RM|Via Roma 1\n00100 Roma RM\nItalia", outcome);

        geocode("Via Roma 1");
        // A single line gives an empty short address.
        assertEquals("true||Via Roma 1", outcome);

        geocode((String[]) null);
        assertEquals("true||", outcome);

        geocode();
        // An IOException reports failure with both texts empty.
        assertEquals("false||", outcome);
    }
}
