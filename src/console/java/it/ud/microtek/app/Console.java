package it.ud.microtek.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's start under Robolectric: MainActivity, with a console in the web page's place. Each
 * line of standard input, SERVICE ACTION JSON-ARGS, is executed on that plugin as Cordova's bridge
 * does, and every result the plugins send back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    // put after the last line of input; compared by identity
    private static final String EOF = new String("EOF");

    /**
     * The phone's state that Robolectric lacks, set as a phone has it: media that plays, the TTS
     * languages, the mock-location setting.
     */
    public static void setUpPhone() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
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
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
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

    @Test
    public void run() throws Exception {
        setUpPhone();
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
