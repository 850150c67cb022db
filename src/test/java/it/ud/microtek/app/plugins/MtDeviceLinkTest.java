package it.ud.microtek.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;

import it.ud.microtek.app.AppHarness;
import it.ud.microtek.app.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import standins.Frames;

@RunWith(RobolectricTestRunner.class)
public class MtDeviceLinkTest extends AppHarness {
    private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theTrackerWaitsForTheLocationPermissionThenStarts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        genericMsg("START_GPS_TRACKER", "");
        genericMsg("GPS_ENABLED", "");
        genericMsg("BRING_FOREGROUND", "");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertTrue(results.contains("MicrotekPlugin OK GPS_ENABLED false "));
        assertNull(alarms().getNextScheduledAlarm());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        genericMsg("GPS_ENABLED", "");
        genericMsg("BRING_FOREGROUND", "");
        assertTrue(results.contains("MicrotekPlugin OK GPS_ENABLED true "));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDeniedPromptStartsNothingButReleasesTheWindowActions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        genericMsg("START_GPS_TRACKER", "");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        genericMsg("GPS_ENABLED", "");
        genericMsg("GPS_SETTINGS", "");
        assertTrue(results.contains("MicrotekPlugin OK GPS_ENABLED false "));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theDeviceGetsTheDataAndItsFramesComeBack() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            genericMsg("MT_SEND_SOCKET", "{\"ip\":\"127.0.0.1\",\"port\":" + device.getLocalPort() + ",\"timeout\":1000,\"data\":\"ping\u00fb\"}");
            try (Socket app = device.accept()) {
                InputStream in = app.getInputStream();
                byte[] message = Frames.read(in);
                assertEquals(1, message[0]);
                assertEquals("ping\u00fb", new String(message, 1, message.length - 1, StandardCharsets.ISO_8859_1));

                OutputStream out = app.getOutputStream();
                out.write(Frames.frame(0x20, "\u0001$GPRMC,123519,A,4807.038,N".getBytes(StandardCharsets.ISO_8859_1)));
                out.write(Frames.frame(0x20, "\u0000PRG 1.2".getBytes(StandardCharsets.ISO_8859_1)));
                out.write(Frames.frame(0x20, "\u0002\u0001AB".getBytes(StandardCharsets.ISO_8859_1)));
                out.write(Frames.frame(0x20, "\u0002\u0002\0\0\0\0\0V2.0".getBytes(StandardCharsets.ISO_8859_1)));
                out.write(Frames.frame(0x20, "\u0003+CSQ: 21".getBytes(StandardCharsets.ISO_8859_1)));
                out.flush();
                await("MicrotekPlugin OK MT_INFO {\"type\":\"gprs\"");
                genericMsg("LAST_GPS_POSITION", "");
                genericMsg("MT_SOCKET_STATUS", "");
            }
        }
        assertTrue(results.contains("MicrotekPlugin OK MT_INFO {\"type\":\"prg\",\"msg\":\"PRG 1.2\"} "));
        assertTrue(results.contains("MicrotekPlugin OK MT_INFO {\"type\":\"stm-io\",\"msg\":\"QUI=\\n\"} "));
        assertTrue(results.contains("MicrotekPlugin OK MT_INFO {\"type\":\"stm-ver\",\"msg\":\"V2.0\"} "));
        assertTrue(results.contains("MicrotekPlugin OK MT_INFO {\"type\":\"gprs\",\"msg\":\"+CSQ: 21\"} "));
        assertTrue(results.contains("MicrotekPlugin OK LAST_GPS_POSITION $GPRMC,123519,A,4807.038,N "));
        assertTrue(results.contains("MicrotekPlugin OK MT_SOCKET_STATUS true "));
    }
}
