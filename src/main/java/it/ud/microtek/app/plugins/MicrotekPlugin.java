/*
 * Bridges the web layer and native Android features as a Cordova plugin. JavaScript calls execute
 * with the action genericMsg plus a payload name and a JSON string, and GenericMsg routes the
 * payload to audio, speech, recording, vibration, socket, navigation, orientation and lifecycle
 * handlers. Replies, and socket traffic arriving through the HtmlApp interface, leave through
 * Send, which first saves any audio attachment into the app files directory and then delivers
 * action, JSON and file name to the page. Socket clients, media players, the speech engine and the
 * recorder are created lazily on first use and kept in fields, so repeated requests reuse them.
 * Send uses the kept callback only after the first execute call has stored it; until then it
 * injects JavaScript instead.
 */
package it.ud.microtek.app.plugins;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import it.ud.microtek.Utils;
import it.ud.microtek.app.EventTracker;
import it.ud.microtek.app.ExecutionTimer;
import it.ud.microtek.app.IWebView;
import it.ud.microtek.app.MainActivity;
import it.ud.microtek.app.R;
import it.ud.microtek.app.gps.MTLocationInterface;
import it.ud.microtek.app.socket.MtSocket;
import it.ud.microtek.app.socket.RsxSocket;
import it.ud.microtek.app.socket.SocketClient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MTLocationInterface so the MT socket can push GPS lines into lastGpsPosition, and
 * HtmlApp so native code can reach the page through Send.
 */
public class MicrotekPlugin extends CordovaPlugin implements HtmlApp, MTLocationInterface {
    static final String TAG = MicrotekPlugin.class.getSimpleName();
    public static final String ACTION = "registerCallback";
    private static final String GENERIC_MSG = "genericMsg";
    private static final byte AUDIO_AAC_TAG = 0x01;
    private static final byte AUDIO_APPELLO_TAG = 0x02;
    private static final String URL = "file:///android_asset/www/index.html";
    /**
     * Static, so every instance shares it; onResume sets it, onPause clears it, and the VISIBILITY
     * request reports it.
     */
    private static boolean activityVisible = false; // Activity visibile: true, Activity non visibile: false
    /**
     * Set by Quit and cleared by onResume; onPause reads it to close sockets even when keep_active
     * is true.
     */
    private boolean quitting;

    /**
     * Stays false until the first START_GPS_TRACKER request, so GpsTracker does nothing before
     * that.
     */
    private boolean startGpsTracker;
    /**
     * Makes START_GPS_TRACKER take effect only once per plugin instance; later requests are
     * ignored.
     */
    private boolean once;

    // Codici delle richieste di autorizzazione
    private static final int PERMISSION_AUDIO_REC_DENIED = 1337;
    /**
     * The write and audio codes are ignored in onRequestPermissionResult; any other code, this one
     * included, reaches its default location branch.
     */
    private static final int PERMISSION_WRITE_DENIED = 1338;
    private static final int PERMISSION_READ_DENIED = 1339;

    /**
     * Absolute path of the file being recorded, built from the app files directory and the
     * requested name.
     */
    private String recordedAudio;

    /**
     * Static handle to the most recently constructed plugin, which getInstance returns.
     */
    static MicrotekPlugin instance;
    /**
     * Player for recordings, separate from the looping wave players, and set back to null whenever
     * it is released.
     */
    private MediaPlayer mp3;
    /**
     * Both location permissions must be granted before the GPS tracker starts.
     */
    String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * The first CallbackContext given to execute, kept open with keepCallback so Send can push any
     * number of results through it.
     */
    private CallbackContext context = null;
    /**
     * True while a location permission request is pending; it blocks a second request and the
     * BRING_FOREGROUND and GPS_SETTINGS actions.
     */
    private boolean waitingPermission;

    private SocketClient rsxClient;
    private SocketClient mtClient;
    /**
     * Starts as an empty string, so LAST_GPS_POSITION sends "" until the MT socket has reported a
     * location.
     */
    private volatile String lastGpsPosition = "";

    private AudioManager audio;
    private MediaPlayer mp1, mp2;
    private TextToSpeech tts;

    private MediaRecorder mRecorder;

    /**
     * Started in the constructor; GetSystemInfo reports its duration as uptime.
     */
    private ExecutionTimer executionTimer;

    public MicrotekPlugin() {
        waitingPermission = false;
        startGpsTracker = false;
        once = true;
        rsxClient = null;
        mtClient = null;
        audio = null;
        mp1 = null;
        mp2 = null;
        tts = null;
        mRecorder = null;
        executionTimer = new ExecutionTimer();
        executionTimer.start();
        // Overwritten by each new construction, so getInstance always returns the latest plugin.
        instance = this;
    }

    public static MicrotekPlugin getInstance() {
        return instance;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean status = true;

        // Only the first call stores its callback; NO_RESULT with keepCallback leaves that channel
        // open for every later Send.
        if(context == null) {
            context = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        // register the plugin with the event tracker and the activity
        EventTracker.getInstance().SetHtmlApp(this);
        ((MainActivity)cordova.getActivity()).SetHtmlApp(this);

        if (GENERIC_MSG.equals(action)) {
            // Any other argument count is dropped without an error, and status stays true.
            if(data.length() == 2) {
                try {
                    String payload = data.getString(0);
                    String json = data.getString(1);
                    GenericMsg(payload, json);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            // Unknown actions get an error reply on the callback of this call, which may differ
            // from the stored one.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Invalid action: " + action + " passed");
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            status = false;
        }

        return status;
    }

    @Override
    public void Send(String action, String json) {
        Send(action, json, null);
    }

    @Override
    public void Send(String action, String json, byte[] data) {
        // Stays empty when there is no attachment, so the page receives an empty file name.
        String file = "";

        // Salva il buffer audio ricevuto
        if(data != null && data.length > 9) {
            if(data[0] == AUDIO_AAC_TAG) {
                file = SaveAudioBuffer(data);
            } else if (data[0] == AUDIO_APPELLO_TAG) {
                file = SaveAppelloAudio(data);
            }
        }

        // "genericMsgCallback" javascript function
        String encodedJson = json.replace("\\", "\\\\").replace("'", "\\\'").replace("\"", "\\\"");
        final String js = String.format("Microtek.genericMsgCallback('%s', '%s', '%s');", action, encodedJson, file);

        if(context != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", action);
                obj.put("json", json);
                obj.put("file", file);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

            // Sent in reversed Base64 when encoding works; an empty result means encoding failed,
            // and the plain JSONObject is sent instead.
            String so = encodeReversedBase64(obj.toString());
            PluginResult result;
            if(so.length() > 0) {
                result = new PluginResult(PluginResult.Status.OK, so);
            } else {
                result = new PluginResult(PluginResult.Status.OK, obj);
            }
            result.setKeepCallback(true);
            context.sendPluginResult(result);
        } else {
            // Used only before the first execute call has stored a callback.
            webView.sendJavascript(js);
        }
    }

    // Base64 of the UTF-8 bytes, reversed; empty on failure
    private String encodeReversedBase64(String toEncode) {
        String encodeBytes="";
        try {
            byte[] data = toEncode.getBytes("UTF-8");
            String enc = Base64.encodeToString(data, Base64.DEFAULT);
            StringBuilder sb = new StringBuilder(enc);
            encodeBytes = sb.reverse().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeBytes;
    }

    /**
     * Requests location permissions with code 0 when they are missing; otherwise it starts the
     * tracker at once.
     */
    private void GpsTracker() {
        // Returns early while a request is pending, so repeated triggers do not stack permission
        // dialogs.
        if(!startGpsTracker || waitingPermission) return;

        if (hasPermisssion()) {
            waitingPermission = false;
            StartGpsTracker();
        } else {
            waitingPermission = true;
            PermissionHelper.requestPermissions(this, 0, permissions);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results arriving before any execute call are ignored, which leaves waitingPermission as
        // it was.
        if(context == null) return;

        switch(requestCode) {
            case PERMISSION_AUDIO_REC_DENIED:
            case PERMISSION_WRITE_DENIED:
                break;
            default:
                // Gestisco come caso di default l'errore dei permessi per l'accesso alla localizzazione
                waitingPermission = false;
                // A single denied permission aborts the start, and the tracker needs another
                // START_GPS_TRACKER to try again, which the once flag blocks.
                for(int r:grantResults)
                {
                    if(r == PackageManager.PERMISSION_DENIED)
                    {
                        LOG.d(TAG, "Permission Denied!");
                        return;
                    }
                }
                StartGpsTracker();
                break;
        }
    }

    /**
     * Creating the MT client is all it takes; IsGpsEnabled then reports true.
     */
    private void StartGpsTracker() {
        // the GPS lines come from the MT device
        MTClient();
    }

    @Override
    public void OnNewMTLocation(String location) {
        lastGpsPosition = location;
    }

    /**
     * Built on first use and reused; each send first applies the new connection parameters.
     */
    private SocketClient RsxClient() {
        if (rsxClient == null) {
            rsxClient = new SocketClient(new RsxSocket(this), 10000, 5000L);
        }
        return rsxClient;
    }

    private SocketClient MTClient() {
        if (mtClient == null) {
            mtClient = new SocketClient(new MtSocket(this, this), 10000, 5000L);
        }
        return mtClient;
    }

    /**
     * Parsing failures are logged and the handler usually runs with its default values: recording
     * with limit 0 and an empty name, volume 0, wave 1, orientation 0 and no vibration.
     */
    private void GenericMsg(String payload, String json) {
        switch(payload) {
            case "SEND_NOTIFICATION":
                ((MainActivity) cordova.getActivity()).SendNotification(json);
                break;
            case "RELOAD":
                WriteToLog("MicrotekPlugin::ReloadApp");
                ((IWebView) webView.getEngine()).startReload(URL);
                break;
            case "VISIBILITY":
                // Reports the static visibility flag as the text "true" or "false".
                Send("VISIBILITY", String.valueOf(activityVisible));
                break;
            case "INFO_DEVICE":
                Send("INFO_DEVICE", InfoDevice());
                break;
            case "PLAY_TTS": {
                try {
                    JSONObject textToSpeech = new JSONObject(json);
                    int locale = textToSpeech.getInt("locale");
                    String text = textToSpeech.getString("text");
                    TTS(locale, text);
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                break;
            }
            case "START_GPS_TRACKER":
                // The once flag makes this start the tracker at most once, even when permission is
                // later denied.
                if(once) {
                    once = false;
                    startGpsTracker = true;
                    GpsTracker();
                }
                break;
            case "MT_SOCKET_STATUS":
                MTClient().ConnectionStatus();
                break;
            case "START_RECORDING_AUDIO": {
                int limit = 0;
                String filename = "";
                try {
                    JSONObject audio = new JSONObject(json);
                    limit = audio.getInt("limit");
                    filename = audio.getString("filename");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                StartRecordingAudio(limit, filename);
                break;
            }
            case "PLAY_RECORDED_AUDIO": {
                String filename = "";
                try {
                    JSONObject audio = new JSONObject(json);
                    filename = audio.getString("filename");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                PlayRecordedAudio(filename);
                break;
            }
            case "SET_AUDIO_VOLUME": {
                double percent = 0;
                try {
                    JSONObject volume = new JSONObject(json);
                    percent = volume.getDouble("percent");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                SetAudioVolume(percent);
                break;
            }
            case "CLOSE_SOCKET":
                // Only the RSX client is disconnected; the MT client stays open.
                RsxClient().Disconnect();
                break;
            case "GPS_MODE":
                try {
                    JSONObject gpsMode = new JSONObject(json);
                    gpsMode.getInt("mode");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                break;
            case "COLLECT_INFO":
                Send("COLLECT_INFO", GetSystemInfo());
                break;
            case "BRING_FOREGROUND":
                // Skipped while the location permission dialog is pending, so the alarm does not
                // bring the activity over it.
                if(!waitingPermission) {
                    BringForeground();
                }
                break;
            case "BEEP":
                Beep();
                break;
            case "QUIT":
                Quit();
                break;
            case "KILL_ME":
                KillMe();
                break;
            case "CHECK_NOTIFICHE_PUSH":
                Send("CHECK_NOTIFICHE_PUSH", CheckPushNotification());
                break;
            case "OAUTH":
                Send("OAUTH", ((MainActivity) cordova.getActivity()).GetOAuth());
                break;
            case "PAUSE":
                Close();
                break;
            case "PRINT":
                ((MainActivity) cordova.getActivity()).Print(json);
                break;
            case "RESTART_NOTIFICATION_APP":
                ((MainActivity) cordova.getActivity()).RestartNotificationApp(json);
                break;
            case "STOP_WAVE": {
                int tipo = 1;
                try {
                    JSONObject wave = new JSONObject(json);
                    tipo = wave.getInt("tipo");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                // Wave 1 pauses the first looping player; any other value pauses the second.
                StopWave(tipo, false, false);
                break;
            }
            case "GPS_ENABLED":
                Send("GPS_ENABLED", String.valueOf(IsGpsEnabled()));
                break;
            // Connection parameters are applied before "data" is read, so a request without "data"
            // updates the RSX client but sends nothing.
            case "SEND_SOCKET": {
                String connectionString = "ip";
                int connectionPort = 0;
                int connectionTimeout = 0;
                String content = "";
                String filename = "";
                String type = "";
                byte[] file = null;
                try {
                    JSONObject sendData = new JSONObject(json);
                    connectionString = sendData.getString("ip");
                    connectionPort = sendData.getInt("port");
                    connectionTimeout = sendData.getInt("timeout");
                    RsxClient().SetConnectionParameter(connectionString, connectionPort, connectionTimeout);

                    content = sendData.getString("data");
                    // An attachment is added only when "file" is present and not empty, has a
                    // non-empty filename and has type "audio"; in every other case plain text is
                    // sent.
                    if(sendData.has("file"))
                    {
                        JSONObject attach = sendData.getJSONObject("file");
                        if(attach.length() > 0)
                        {
                            filename = attach.getString("filename");
                            type = attach.getString("type");
                            if(filename.length() > 0) {
                                if(type.equals("audio")) {
                                    file = AudioMtkBuffer(filename);
                                }
                            }
                        }
                    }
                    if(file != null)
                        RsxClient().Send(content, file);
                    else
                        RsxClient().Send(content);
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                break;
            }
            case "MT_SEND_SOCKET": {
                String connectionString = "ip";
                int connectionPort = 0;
                int connectionTimeout = 0;
                String content = "";
                try {
                    // All four keys are read before anything is applied, so a missing key leaves
                    // the MT client unchanged and sends nothing.
                    JSONObject sendData = new JSONObject(json);
                    connectionString = sendData.getString("ip");
                    connectionPort = sendData.getInt("port");
                    connectionTimeout = sendData.getInt("timeout");
                    content = sendData.getString("data");
                    MTClient().SetConnectionParameter(connectionString, connectionPort, connectionTimeout);
                    MTClient().Send(content);
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                break;
            }
            case "OPEN_NAVIGATOR": {
                // Stays the target app only when parsing fails before "app" is read; an empty
                // "app" lets any app that can handle the URI open it.
                String navigator = "com.google.android.apps.maps";
                String location = "";
                try {
                    JSONObject launch = new JSONObject(json);
                    navigator = launch.getString("app");
                    location = launch.getString("query");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                boolean launched = OpenNavigator(navigator, location);
                // Replies "true" when the activity started and "false" when no app could handle
                // the intent.
                Send("OPEN_NAVIGATOR", String.valueOf(launched));
                break;
            }
            case "ORIENTATION": {
                int orientation = 0;
                try {
                    JSONObject orient = new JSONObject(json);
                    orientation = orient.getInt("orientation");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                SetOrientation(orientation);
                break;
            }
            case "PLAY_WAVE": {
                int tipo = 1;
                try {
                    JSONObject wave = new JSONObject(json);
                    tipo = wave.getInt("tipo");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                PlayWave(tipo, false, false);
                break;
            }
            case "LAST_GPS_POSITION":
                Send("LAST_GPS_POSITION", lastGpsPosition);
                break;
            case "GET_AUDIO_VOLUME":
                Send("GET_AUDIO_VOLUME", String.valueOf(GetAudioVolume()));
                break;
            case "VIBRATE": {
                int duration = 0;
                try {
                    JSONObject vibrate = new JSONObject(json);
                    duration = vibrate.getInt("milliseconds");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
                // A zero or negative duration, or a missing key, means no vibration.
                if (duration > 0)
                    Vibrate(duration);
                break;
            }
            case "GPS_SETTINGS":
                if(!waitingPermission) {
                    OpenGpsSettings();
                }
                break;
            case "STOP_RECORDING_AUDIO":
                StopRecordingAudio();
                break;
            case "SOCKET_STATUS":
                RsxClient().ConnectionStatus();
                break;
            default:
                break;
        }
    }

    private boolean IsGpsEnabled()
    {
        // True as soon as the MT client exists, whether created by the GPS tracker,
        // MT_SOCKET_STATUS or MT_SEND_SOCKET.
        return mtClient != null;
    }

    private void PlayTTS(String text) {
        try
        {
            if(tts != null) {
                if (tts.isSpeaking()) {
                    // the TextToSpeech is already speaking
                    tts.stop();
                }
                // QUEUE_FLUSH drops any queued utterances, so only the newest text is spoken.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void TTS(int locale, String text) {
        // 0 selects Italian; every other value selects German.
        final Locale language = locale == 0 ? Locale.ITALY : Locale.GERMANY;

        if(tts == null) {
            // Engine start-up is asynchronous, so on the first call the text is spoken from
            // onInit, and only when the language data is available.
            tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(language);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e(TAG, "TTS: This Language is not supported");
                        } else {
                            PlayTTS(text);
                        }
                    } else {
                        Log.e(TAG, "TTS: Initilization Failed!");
                    }
                }
            });
        } else {
            // each request speaks in its own language
            tts.setLanguage(language);
            PlayTTS(text);
        }
    }

    /**
     * Each wave and volume method calls this first, which creates both looping players and the
     * AudioManager on first use.
     */
    private void Audio() {
        if(mp1 == null) {
            mp1 = MediaPlayer.create(cordova.getActivity().getApplicationContext(), R.raw.beep);
            mp1.setLooping(true);
        }

        if(mp2 == null) {
            mp2 = MediaPlayer.create(cordova.getActivity().getApplicationContext(), R.raw.beep2);
            mp2.setLooping(true);
        }

        if(audio == null) {
            audio = (AudioManager)cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private void PlayWave(int onda, boolean volumeMax, boolean showDialog) {
        Audio();

        // Type 1 plays the beep resource; any other value plays the second beep.
        if(onda == 1) {
            mp1.start();
        } else {
            mp2.start();
        }
    }

    private void StopWave(int onda, boolean volumeMax, boolean showDialog) {
        Audio();

        if(onda == 1) {
            // Pausing and then rewinding keeps the player prepared, so the next PlayWave restarts
            // the sound from its beginning.
            mp1.pause();
            mp1.seekTo(0);
        } else {
            mp2.pause();
            mp2.seekTo(0);
        }
    }

    /**
     * @return Returns the current media volume as a percentage
     */
    private float GetAudioVolume() {
        Audio();
        // The cast to float avoids integer division; for example volume 7 of maximum 15 gives
        // 46.67.
        return ((float) audio.getStreamVolume( AudioManager.STREAM_MUSIC ) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) *100);
    }

    /**
     * @param percent Set the current audio volume (0-100)
     */
    private void SetAudioVolume( double percent ) {
        Audio();
        // The product is truncated toward zero; for example 50 percent of maximum 15 gives 7.5,
        // which becomes 7.
        int volume = (int)((audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) * percent) / 100.0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Riproduce il suono di notifica predefinito
     */
    public void Beep() {
        // Plays the device's default notification sound once, through a Ringtone rather than the
        // wave players.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(cordova.getActivity().getApplicationContext(), notification);
        r.play();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private String MyInfoDevice() {
        // Wraps each supported ABI in brackets, for example "[arm64-v8a][armeabi-v7a]".
        String output = "";
        String[] abis = Build.SUPPORTED_ABIS;
        for (String abi : abis) {
            output += '[' + abi + ']';
        }
        return output;
    }

    public String InfoDevice() {
        // Older releases only expose the primary and secondary ABI fields, which keep the same
        // bracketed format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MyInfoDevice();
        } else {
            return '[' + Build.CPU_ABI + "][" + Build.CPU_ABI2 + ']';
        }
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        // tel: links open the dialer with the number filled in; returning true stops the WebView
        // from loading them even when no dialer exists. Every other URL returns false and loads as
        // usual.
        if (url.startsWith("tel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LOG.e(TAG, "Error dialing " + url + ": " + e.toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPermisssion() {
        // Returns false at the first missing permission, so the tracker starts only when both are
        // granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    private boolean CheckAudioRecordingPermissions() {
        // Returns true only if the permission is already granted; otherwise it starts an
        // asynchronous request and returns false, and the result for this code is ignored, so the
        // user must repeat the action after granting.
        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            cordova.requestPermission(this, PERMISSION_AUDIO_REC_DENIED, Manifest.permission.RECORD_AUDIO);
        } else {
            return true;
        }
        return false;
    }

    private boolean CheckWritePermissions() {
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PERMISSION_WRITE_DENIED, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            return true;
        }
        return false;
    }

    private boolean CheckReadPermission() {
        if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PERMISSION_READ_DENIED, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return true;
        }
        return false;
    }

    private void StartRecordingAudio(int limit, String filename) {
        // The audio check runs first, so a missing microphone permission returns before the
        // storage permission is asked.
        if (!CheckAudioRecordingPermissions()) return;
        if (!CheckWritePermissions()) return;

        final String path = cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();

        // Recorder setup runs on Cordova's thread pool, away from the plugin's calling thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Holds the plugin while it sets the recorder up, so a stop waits for the start.
                synchronized (MicrotekPlugin.this) {
                    try {
                        // A recorder that already exists is not rebuilt; prepare and start are
                        // called on it again, and any exception is logged.
                        if (mRecorder == null) {
                            mRecorder = new MediaRecorder();
                            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            mRecorder.setAudioChannels(1); // Mono
                            mRecorder.setAudioSamplingRate(16000); // 16kHz
                            mRecorder.setAudioEncodingBitRate(8192);

                            // The file name is relative to the app files directory; an empty name
                            // gives the directory path followed by a slash.
                            recordedAudio = path + "/" + filename;

                            mRecorder.setOutputFile(recordedAudio);
                            //Set max duration for recording of voice.
                            if (limit > 0)
                                mRecorder.setMaxDuration(limit * 1000);
                            // Stop recording when the maximum duration is reached
                            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                                @Override
                                public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                                    if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                        StopRecordingAudio();
                                    }
                                }
                            });
                        }
                        mRecorder.prepare();
                        mRecorder.start();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Synchronized with the setup block, so a stop that arrives during setup waits until prepare
     * and start have finished.
     */
    private synchronized void StopRecordingAudio() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before it started, or before any audio came
                Log.e(TAG, e.toString());
            }
            // Release and null run even if stop failed, so the next start builds a new recorder.
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void PlayRecordedAudio(String filename) {
        // Returns without playing while read permission is missing; the request itself is
        // asynchronous.
        if (!CheckReadPermission()) return;

        try {
            if (mp3 == null) {
                mp3 = new MediaPlayer();
            }

            // Set again on every call; when playback finishes it releases the player and clears
            // the field, so the next call creates a new player.
            mp3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mp3 = null;
                }
            });

            // Acts as a toggle: an idle player plays the named file from the app files directory,
            // and a playing one is stopped and released.
            if (!mp3.isPlaying()) {
                final String path = cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
                final String filepath = path + "/" + filename;
                mp3.setDataSource(filepath);
                mp3.prepare();
                mp3.start();
            } else {
                //Stop playing.
                mp3.stop();
                mp3.release();
                mp3 = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void OpenGpsSettings() {
        Intent intent = new Intent();
        // Opens the app details settings page for this package, where its permissions can be
        // changed.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
        intent.setData(uri);
        cordova.getActivity().startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private boolean IsAutoTimeEnabled() {
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A missing setting counts as 0, that is disabled, and any positive value counts as
            // enabled.
            enabled = Settings.Global.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0;
        } else {
            enabled = Settings.System.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0;
        }
        return enabled;
    }

    private boolean IsEnabledFakeLocation() {
        String secure = Settings.Secure.getString(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any value other than "0" counts as mock locations being allowed.
        return !secure.equals("0");
    }

    /**
     * Builds the frame that SEND_SOCKET attaches: byte 0 is the AAC tag, byte 1 is zero, bytes 2
     * to 5 hold the data size big-endian, bytes 6 and 7 hold the duration, then the raw file
     * follows.
     */
    private byte[] AudioMtkBuffer(String filename) {
        byte[] data = FileToArray(filename);

        int dataSize = data.length;
        int seconds = AudioFileDuration(filename);

        // Header of 5 + 3 = 8 bytes, the same count that Send skips when it saves an incoming AAC
        // frame.
        int bufferSize = 5 + 3 + dataSize;
        byte[] buffer = new byte[bufferSize];
        buffer[0] = AUDIO_AAC_TAG;
        buffer[1] = 0; // place holder

        // Write audio file size
        buffer[2] = (byte)((dataSize >> 24) & 0xFF);
        buffer[3] = (byte)((dataSize >> 16) & 0xFF);
        buffer[4] = (byte)((dataSize >>  8) & 0xFF);
        buffer[5] = (byte)( dataSize        & 0xFF);

        // Write audio duration
        buffer[6] = (byte)((seconds >> 8) & 0xFF);
        buffer[7] = (byte)( seconds       & 0xFF);

        System.arraycopy(data, 0, buffer, 8, dataSize);
        return buffer;
    }

    private int AudioFileDuration(String filename) {
        Uri uri = Uri.parse(filename);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Context context = cordova.getActivity().getApplicationContext();
        retriever.setDataSource(context, uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Divides the millisecond duration by 10, so for example 4560 ms gives 456.
        return Integer.parseInt(duration) / 10; 
    }

    private byte[] FileToArray(String filename) {
        if(filename.startsWith("file://")) {
            filename = Uri.parse(filename).getPath();
        }

        File file = new File(filename);
        // The file length is cast to int and the whole file is read into one array.
        int size = (int)file.length();
        byte[] buffer = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            DataInputStream dis= new DataInputStream(buf);
            dis.readFully(buffer, 0, size);
            dis.close();
            buf.close();
        } catch (IOException e) {
            // the message fails, with no audio made of an unread file
            throw new RuntimeException(e);
        }

        return buffer;
    }

    /**
     * Deletes old files whose names contain the tag, then writes the buffer without its first skip
     * bytes.
     */
    private void SaveAudio(final String tag, String fileName, byte[] buffer, int skip, int rotate) {
        try {
            String path = cordova.getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
            File directory = new File(path);
            // Matches the tag anywhere in the name, not only at its start.
            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(tag);
                }
            });

            // Newest files first
            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                } });

            // Keep only the newest files, delete older files from storage
            if(files.length > rotate) {
                // Runs before the new file is written, so up to rotate + 1 tagged files remain
                // afterwards; for example with rotate 10 and 12 files, the 2 oldest go and the new
                // one makes 11.
                for(int j = rotate; j < files.length; ++j) {
                    files[j].delete();
                }
            }

            String filename = path + "/" + fileName;
            try (FileOutputStream fos = new FileOutputStream(filename)) {
                // Drops the header: 8 bytes for AAC frames and 6 for appello frames.
                fos.write(buffer, skip, buffer.length - skip);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String SaveAppelloAudio(byte[] buffer) {
        // Reads bytes 2 to 5 as an unsigned big-endian size; it is used only in the file name.
        int size = (Utils.unsignedToBytes(buffer[2]) << 24)
                   | (Utils.unsignedToBytes(buffer[3]) << 16)
                   | (Utils.unsignedToBytes(buffer[4]) << 8)
                   | (Utils.unsignedToBytes(buffer[5]));

        // Byte 1 and the size make the name, so a frame with the same values overwrites the
        // earlier file.
        String fileName = String.format("audio_appello_mtk_%d_%d.m4a", buffer[1], size);
        SaveAudio("audio_appello_mtk_", fileName, buffer, 6, 256);
        return fileName;
    }

    private String SaveAudioBuffer(byte[] buffer) {
        // Keep only last ten files, delete older files from storage
        String fileName = String.format("audio_rx_mtk_%s.m4a", System.currentTimeMillis());
        SaveAudio("audio_rx_mtk_", fileName, buffer, 8, 10);
        return fileName;
    }

    private String GetSystemInfo() {
        String message = "";
        String version = System.getProperty("os.version");
        message += "OS Version: " + version + "(" + Build.VERSION.INCREMENTAL + ")";
        int sdk_version = Build.VERSION.SDK_INT;
        message += " - OS API Level: " + sdk_version;
        String device = Build.DEVICE;
        message += " - Device: " + device;
        String model = Build.MODEL;
        message += " - Model (and Product): " + model + " (" + Build.PRODUCT + ")";
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Divides by 0x100000, giving whole mebibytes of available memory; for example 1610612736
        // bytes gives 1536.
        message += " - Ram: " + mi.availMem/0x100000L;
        // Measured from the ExecutionTimer started in the constructor.
        message += " - Uptime: " + executionTimer.duration();
        message += " - AutoTime: " + IsAutoTimeEnabled();
        message += " - FakeLocation: " + IsEnabledFakeLocation();
        return message;
    }

    /**
     * Avvia il Navigator
     * @param navigator Navigator da avviare
     * @param location Posizione da mostrare
     */
    private boolean OpenNavigator(String navigator, String location) {
        boolean retval = false;
        try {
            // The location is used as a URI as it stands, for example a geo: or a navigation query
            // string.
            Uri locationUri = Uri.parse(location);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, locationUri);
            if(navigator.length() > 0) {
                mapIntent.setPackage(navigator);
            }
            cordova.getActivity().startActivity(mapIntent);
            // Set only when startActivity did not throw.
            retval = true;
        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return retval;
    }

    private void Vibrate(int duration) {
        Vibrator v = (Vibrator) cordova.getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // VibrationEffect is used from API 26 on; older releases take the plain millisecond
            // duration.
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)); // API26
        } else {
            v.vibrate(duration); // Deprecated in API 26
        }
    }

    private String CheckPushNotification() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(cordova.getActivity().getApplicationContext());
        // Returned as text because Send takes a string.
        if(notificationManagerCompat.areNotificationsEnabled()) return "true";
        return "false";
    }

    private void SetOrientation(int orientation) {
        // 1 gives sensor portrait, 2 gives sensor landscape, and any other value lets the sensor
        // choose freely.
        if (orientation == 1) {
            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == 2) {
            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private void KillMe() {
        // Ends the whole process at once; onPause and onDestroy are not run by this call.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void Close() {
        // Starting the home screen sends the app to the background without finishing the activity.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(i);
    }

    private void Quit() {
        // Must be set before Close, so the onPause triggered by leaving closes the sockets.
        quitting = true;
        Close();
    }

    @Override
    public void onResume(boolean multitasking) {
        activityVisible = true;
        // Clears a quit request when the user returns, so a later pause follows keep_active again.
        quitting = false;
    }

    @Override
    public void onDestroy() {
        WriteToLog("MicrotekPlugin::onDestroy");
        // the speech engine, players and recorder go with the plugin
        if (tts != null) tts.shutdown();
        if (mp1 != null) mp1.release();
        if (mp2 != null) mp2.release();
        if (mp3 != null) mp3.release();
        // Synchronized, so it waits for any recorder setup still running.
        StopRecordingAudio();
    }

    @Override
    public void onPause(boolean multitasking) {
        activityVisible = false;

        boolean keepActive = cordova.getActivity().getApplicationContext().getResources().getBoolean(R.bool.keep_active);
        // Sockets stay open on pause when keep_active is true, unless Quit started the pause.
        if(!keepActive || quitting) {
            // Chiudi le connessioni socket
            if(rsxClient != null) {
                rsxClient.Disconnect();
            }

            if(mtClient != null) {
                mtClient.Disconnect();
            }
        }
    }

    private void CreateAlarm() {
        Calendar cal = Calendar.getInstance();
        // The alarm fires 500 ms from now.
        cal.add(Calendar.MILLISECOND, 500);
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), ((MainActivity)cordova.getActivity()).getMyClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces a pending intent made by an earlier call with the same
        // request code, so repeated calls schedule a single launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(cordova.getActivity().getApplicationContext(), 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) cordova.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP lets the alarm fire even while the device sleeps; SINGLE_TOP reuses the
        // activity when it is already on top.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    private void BringForeground() {
        // Wake the screen, then schedule the activity to be brought to the front
        PowerManager pm = (PowerManager) cordova.getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, TAG);
        wl.acquire();

        wl.release();
        CreateAlarm();
    }

    private void WriteToLog(String data) {
        // Log lines go to the page as a WRITE_TO_LOG message, so they follow the same delivery
        // path as every other reply.
        Send("WRITE_TO_LOG", data);
    }

    private boolean IsPackageInstalled(String packageName) {
        boolean found = true;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which turns the result to false.
            cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
}
