package it.ud.microtek.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric: MainActivity, with a console in the web page's place. Each
 * line of standard input, SERVICE ACTION JSON-ARGS, is executed on that plugin as Cordova's bridge
 * does, and every result the plugins send back is printed, as is what the phone then shows or plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Console.Microphone.class)
public class Console {
    // put after the last line of input; compared by identity
    private static final String EOF = new String("EOF");

    // what the phone showed or played at the last look, and the media players it has made
    private final Map<String, String> shown = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private int spoken;

    /**
     * The phone's state that Robolectric lacks, set as a phone has it: media that plays, looping
     * or not, the TTS languages, the mock-location setting.
     */
    public static void setUpPhone() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media(300));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
    }

    /**
     * Media that plays for duration ms. A looping one starts over at its end by itself: Robolectric's
     * own restart schedules the next end twice on each pass, until its queue never empties.
     */
    static ShadowMediaPlayer.MediaInfo media(int duration) {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(duration, 0);
        media.events.clear();
        media.scheduleEventAtOffset(duration, (player, shadow) -> {
            if (player.isLooping()) {
                shadow.doStop();
                shadow.setCurrentPosition(0);
                shadow.getHandler().post(shadow::doStart);
            }
        });
        return media;
    }

    /**
     * The phone's microphone: a recording that stops leaves its file at the recorder's output path,
     * silence as long as it recorded at the recorder's bit rate, whose length the media metadata
     * and the media player know. A recording with a maximum duration reports it to the info
     * listener once it has recorded that long, unless it was stopped before.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        // the file being recorded, if any
        static volatile String recording;
        private long started;
        @RealObject private MediaRecorder recorder;

        @Implementation
        @Override
        protected void start() {
            super.start();
            long at = SystemClock.uptimeMillis();
            started = at;
            recording = getOutputPath();
            if (getMaxDuration() <= 0) return;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getState() == STATE_RECORDING && started == at && getInfoListener() != null) {
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                }
            }, getMaxDuration());
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            recording = null;
            long millis = SystemClock.uptimeMillis() - started;
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[(int) (millis * getAudioEncodingBitRate() / 8000)]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), media((int) millis));
        }
    }

    /**
     * Grants what the manifest asks for, as a user who allowed it.
     */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Runs action on the plugin named service as Cordova's bridge does: an exception becomes an
     * error result, an action the plugin refuses INVALID_ACTION. Every result goes to results.
     */
    public static void exec(CordovaActivity activity, String service, String action, String args,
                            Consumer<PluginResult> results) throws ReflectiveOperationException {
        CordovaWebView webView = webView(activity);
        CallbackContext callbackContext = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                synchronized (this) {
                    if (isFinished()) return;
                    super.sendPluginResult(pluginResult);
                }
                results.accept(pluginResult);
            }
        };
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        try {
            if (plugin == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            } else if (!plugin.execute(action, new JSONArray(args), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private static CordovaWebView webView(CordovaActivity activity) throws ReflectiveOperationException {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /**
     * A result as one line; MicrotekPlugin's events decoded to their action, json and file.
     */
    public static String describe(String service, PluginResult result) {
        String status = PluginResult.Status.values()[result.getStatus()].name();
        String message = result.getMessage();
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING && "MicrotekPlugin".equals(service)) {
            message = decodeEvent(result.getStrMessage());
        }
        return service + " " + status + " " + message;
    }

    /**
     * MicrotekPlugin's event: reversed Base64 of {"action","json","file"}; other text as it is.
     */
    public static String decodeEvent(String event) {
        try {
            byte[] json = Base64.decode(new StringBuilder(event).reverse().toString(), Base64.DEFAULT);
            JSONObject decoded = new JSONObject(new String(json, StandardCharsets.UTF_8));
            return decoded.getString("action") + " " + decoded.getString("json") + " " + decoded.getString("file");
        } catch (IllegalArgumentException | JSONException e) {
            return event;
        }
    }

    /**
     * Prints what the phone shows or plays that changed since the last look, a line each:
     * notifications, sounds, the vibration, the recording and the orientation; then the activities
     * started, the alarms set and the speech since.
     */
    private void printPhone(CordovaActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            now.put("notification " + posted.getId(), "\"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + "\", a tap opens "
                    + shadowOf(posted.getNotification().contentIntent).getSavedIntent().toShortString(false, true, false, false));
        }
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                int wave = player.getSourceResId();
                now.put(wave != 0 ? "wave " + app.getResources().getResourceEntryName(wave) : "recorded message", "playing");
            }
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) now.put("vibration", vibrator.getMilliseconds() + " ms");
        if (Microphone.recording != null) now.put("recording", Microphone.recording);
        int orientation = activity.getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            now.put("orientation", ActivityInfo.screenOrientationToString(orientation));
        }
        for (Map.Entry<String, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shown.get(entry.getKey()))) System.out.println(entry.getKey() + " " + entry.getValue());
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) System.out.println(key + " stopped");
        }
        shown.clear();
        shown.putAll(now);

        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started.toShortString(false, true, false, false));
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
            System.out.println("alarm in " + (alarm.triggerAtTime - Calendar.getInstance().getTimeInMillis()) + " ms starts "
                    + shadowOf(alarm.operation).getSavedIntent().toShortString(false, true, false, false));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            for (List<String> texts = shadowOf(tts).getSpokenTextList(); spoken < texts.size(); spoken++) {
                System.out.println("speech \"" + texts.get(spoken) + "\" " + shadowOf(tts).getCurrentLanguage());
            }
        }
    }

    @Test
    public void run() throws Exception {
        setUpPhone();
        grantPermissions();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the web view's pages load as on a phone; Cordova tells its plugins of each, and so the console
        CordovaWebView webView = webView(activity);
        WebView view = (WebView) webView.getView();
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        webView.getPluginManager().addService(new PluginEntry("Console", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                if ("onPageFinished".equals(id)) System.out.println("page " + data);
                return null;
            }
        }));
        // the start page, asked for before, loads too
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        System.out.println("MainActivity started; type SERVICE ACTION JSON-ARGS");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        TextToSpeech boundTts = null;
        long drainUntil = Long.MAX_VALUE;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < drainUntil) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            // the main thread's queue runs, its clock going with the wall clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // a new TTS binds to the phone's engine, which answers that it is ready
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != boundTts) {
                boundTts = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            printPhone(activity);
            if (line == EOF) {
                // at the end of the input, a second for the answers still under way
                drainUntil = now + 1000;
                continue;
            }
            if (line == null || line.trim().isEmpty()) continue;
            String[] parts = line.trim().split("\\s+", 3);
            String service = parts[0];
            try {
                exec(activity, service, parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]",
                        result -> System.out.println(describe(service, result)));
            } catch (ReflectiveOperationException e) {
                System.out.println("console: " + e);
            }
        }
    }
}
