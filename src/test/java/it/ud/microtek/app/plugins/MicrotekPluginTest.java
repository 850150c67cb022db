/*
 * Drives MicrotekPlugin's genericMsg actions through the app harness and checks their effects as
 * Robolectric's shadows see them. It covers status queries, sounds and volume, vibration, speech,
 * voice recording and playback, orientation, launching other apps and settings, leaving or killing
 * the app, and tel: links. Answers are compared as the harness's printed lines. Private plugin
 * state, such as the media players and the recorder, is read by reflection from the shared plugin
 * instance.
 */
package it.ud.microtek.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import it.ud.microtek.app.AppHarness;

import java.lang.reflect.Field;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MicrotekPluginTest extends AppHarness {

    private Object field(String name) throws Exception {
        Field field = MicrotekPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        // Lets the tests watch state the plugin never reports, such as its players and its
        // recorder.
        return field.get(MicrotekPlugin.getInstance());
    }

    private Intent nextStarted() {
        // Takes the next intent the activity started, or null when none is left; each intent can
        // be taken only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void statusAnswersWhatThePhoneIs() throws Exception {
        genericMsg("VISIBILITY", "");
        // Pausing the activity turns the next VISIBILITY answer to false.
        controller.pause();
        genericMsg("VISIBILITY", "");
        genericMsg("INFO_DEVICE", "");
        // AUTO_TIME set to 1 must show up as AutoTime: true in COLLECT_INFO.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // COLLECT_INFO is awaited below rather than looked up, because its line may arrive after
        // the call returns.
        genericMsg("COLLECT_INFO", "");
        genericMsg("GPS_ENABLED", "");
        genericMsg("CHECK_NOTIFICHE_PUSH", "");
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        genericMsg("CHECK_NOTIFICHE_PUSH", "");

        assertTrue(results.contains("MicrotekPlugin OK VISIBILITY true "));
        assertTrue(results.contains("MicrotekPlugin OK VISIBILITY false "));
        // Each supported ABI wrapped in brackets, one after another.
        assertTrue(results.contains("MicrotekPlugin OK INFO_DEVICE [" + String.join("][", Build.SUPPORTED_ABIS) + "] "));
        assertTrue(await("MicrotekPlugin OK COLLECT_INFO ").matches(".* - OS API Level: 35 - Device: .* - Uptime: \\d+ - AutoTime: true - FakeLocation: false $"));
        assertTrue(results.contains("MicrotekPlugin OK GPS_ENABLED false "));
        assertTrue(results.contains("MicrotekPlugin OK CHECK_NOTIFICHE_PUSH true "));
        // Disabling notifications at the manager turns the push check false.
        assertTrue(results.contains("MicrotekPlugin OK CHECK_NOTIFICHE_PUSH false "));
    }

    @Test
    public void soundsPlayStopAndFollowTheVolume() throws Exception {
        // tipo 1 starts the first player only.
        genericMsg("PLAY_WAVE", "{\"tipo\":1}");
        MediaPlayer beep = (MediaPlayer) field("mp1");
        MediaPlayer beep2 = (MediaPlayer) field("mp2");
        assertTrue(beep.isPlaying());
        assertFalse(beep2.isPlaying());
        genericMsg("PLAY_WAVE", "{\"tipo\":2}");
        genericMsg("STOP_WAVE", "{\"tipo\":1}");
        assertFalse(beep.isPlaying());
        // Stopping also rewinds the player to 0, while the other sound keeps playing.
        assertEquals(0, beep.getCurrentPosition());
        assertTrue(beep2.isPlaying());
        genericMsg("STOP_WAVE", "{\"tipo\":2}");
        assertFalse(beep2.isPlaying());

        genericMsg("BEEP", "");
        genericMsg("SET_AUDIO_VOLUME", "{\"percent\":50}");
        genericMsg("GET_AUDIO_VOLUME", "");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // 50 percent sets half the maximum, using integer division; a maximum of 15 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        float percent = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;
        // The answer is the float percentage of the actual level, so 7 out of 15 would answer
        // about 46.67, not 50.
        assertTrue(results.contains("MicrotekPlugin OK GET_AUDIO_VOLUME " + percent + " "));

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        genericMsg("VIBRATE", "{\"milliseconds\":0}");
        // Zero milliseconds starts no vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        genericMsg("VIBRATE", "{\"milliseconds\":300}");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // None of the calls above, BEEP included, may answer an error.
        assertFalse(results.toString(), results.stream().anyMatch(r -> r.contains("ERROR")));
    }

    @Test
    public void textIsSpokenInTheLocaleEachRequestAsks() throws Exception {
        genericMsg("PLAY_TTS", "{\"locale\":1,\"text\":\"Hallo\"}");
        // The last TextToSpeech built, which is the one PLAY_TTS created.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // the engine binds, as a phone's does
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
        // Text requested before init is spoken once init succeeds, in the requested locale: 1 maps
        // to GERMANY.
        assertEquals("Hallo", tts.getLastSpokenText());
        genericMsg("PLAY_TTS", "{\"locale\":0,\"text\":\"Ciao\"}");
        assertEquals("Ciao", tts.getLastSpokenText());
        // The same engine switches to ITALY for locale 0.
        assertEquals(Locale.ITALY, tts.getCurrentLanguage());
    }

    @Test
    public void voiceMessagesAskTheirPermissionsThenRecordAndPlay() throws Exception {
        // Denying all three permissions shows the order in which they are requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String recording = "{\"limit\":10,\"filename\":\"rec.m4a\"}";
        genericMsg("START_RECORDING_AUDIO", recording);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        genericMsg("START_RECORDING_AUDIO", recording);
        // With RECORD_AUDIO granted, recording next asks for write storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        genericMsg("PLAY_RECORDED_AUDIO", "{\"filename\":\"rec.m4a\"}");
        // Playback asks for read storage, and no recorder has been built while any permission is
        // missing.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(field("mRecorder"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        genericMsg("START_RECORDING_AUDIO", recording);
        // The recorder appears off the calling thread, so the test polls up to two seconds for it,
        // then for its recording state.
        for (int i = 0; i < 100 && field("mRecorder") == null; i++) Thread.sleep(20);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("mRecorder"));
        for (int i = 0; i < 100 && recorder.getState() != ShadowMediaRecorder.STATE_RECORDING; i++) Thread.sleep(20);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/rec.m4a", recorder.getOutputPath());
        // limit is in seconds, so 10 becomes 10000 ms.
        assertEquals(10000, recorder.getMaxDuration());
        genericMsg("STOP_RECORDING_AUDIO", "");
        // Stopping drops the recorder, leaving the field null.
        assertNull(field("mRecorder"));

        genericMsg("PLAY_RECORDED_AUDIO", "{\"filename\":\"rec.m4a\"}");
        assertTrue(((MediaPlayer) field("mp3")).isPlaying());
        genericMsg("PLAY_RECORDED_AUDIO", "{\"filename\":\"rec.m4a\"}");
        // A second PLAY_RECORDED_AUDIO during playback stops it and drops the player.
        assertNull(field("mp3"));
    }

    @Test
    public void theAppWindowFollowsThePage() throws Exception {
        genericMsg("ORIENTATION", "{\"orientation\":1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        genericMsg("ORIENTATION", "{\"orientation\":2}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        genericMsg("ORIENTATION", "{\"orientation\":0}");
        // Orientation 0 leaves the choice to the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        genericMsg("OPEN_NAVIGATOR", "{\"app\":\"com.example.navigator\",\"query\":\"geo:45.46,9.19\"}");
        Intent navigator = nextStarted();
        assertEquals("com.example.navigator", navigator.getPackage());
        assertEquals("geo:45.46,9.19", navigator.getDataString());
        // Makes startActivity fail for intents that no activity can handle, so the missing
        // navigator answers false; it is switched off again right after.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        genericMsg("OPEN_NAVIGATOR", "{\"app\":\"com.example.missing\",\"query\":\"geo:45.46,9.19\"}");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(results.contains("MicrotekPlugin OK OPEN_NAVIGATOR true "));
        assertTrue(results.contains("MicrotekPlugin OK OPEN_NAVIGATOR false "));

        genericMsg("GPS_SETTINGS", "");
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Opens this app's own details page in the system settings.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        genericMsg("PAUSE", "");
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        genericMsg("QUIT", "");
        // PAUSE and QUIT both send the user to the home screen.
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        genericMsg("KILL_ME", "");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        // A tel: link is taken over and opens the dialer with that number.
        assertTrue(webView.getPluginManager().onOverrideUrlLoading("tel:+390212345"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+390212345", dial.getDataString());
        assertFalse(webView.getPluginManager().onOverrideUrlLoading("https://example.com/"));
        // An https link is left to the WebView and starts nothing.
        assertNull(nextStarted());
    }
}
