/*
 * Starts the Cordova app and serves what the plugins ask of the activity: the OAuth redirect from
 * the intent that opened it last, two kinds of notification and printing of HTML. Notify parses
 * {"title","text"} and posts to one channel, with a separate id per kind. Print lays the HTML out
 * in an off-screen web view and hands it to the print framework once the page has finished
 * loading.
 */
package it.ud.microtek.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.ud.microtek.app.plugins.HtmlApp;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: a Cordova activity that loads config.xml's content and serves the plugins'
 * notifications, OAuth redirects and printing.
 */
public class MainActivity extends CordovaActivity {
    /**
     * On Android O and later, all notifications go to this one high-importance channel, named
     * after the app.
     */
    private static final String CHANNEL_ID = "microtek";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Distinct ids let a restart notification and an ordinary one be shown at the same time,
     * without one replacing the other.
     */
    private static final int RESTART_NOTIFICATION_ID = 2;

    private HtmlApp htmlApp;
    // Kept until its page is printed, so that it is not collected before
    private WebView printWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl comes from config.xml, read by super.onCreate, so it must be called first.
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // GetOAuth answers from the intent that opened the activity last, such as a redirect
        setIntent(intent);
    }

    public void SetHtmlApp(HtmlApp html) {
        htmlApp = html;
    }

    public Class<?> getMyClass() {
        return MainActivity.class;
    }

    /**
     * Gives "" if the intent carries no data URI, for example a normal launch.
     */
    public String GetOAuth() {
        Uri data = getIntent().getData();
        return data != null ? data.toString() : "";
    }

    /**
     * Posts {"title", "text"}; its tap brings the running app to the front.
     */
    public void SendNotification(String json) {
        Intent intent = new Intent(this, MainActivity.class);
        // Brings the existing activity to the front without creating a second one; onNewIntent
        // then receives the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notify(json, NOTIFICATION_ID, intent);
    }

    /**
     * Posts {"title", "text"}; its tap starts the app afresh in a new task.
     */
    public void RestartNotificationApp(String json) {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears the task and starts a fresh MainActivity in a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Notify(json, RESTART_NOTIFICATION_ID, intent);
    }

    private void Notify(String json, int id, Intent intent) {
        try {
            JSONObject message = new JSONObject(json);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From Android O, a notification needs a channel, so the channel is created before the
            // builder that names it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            // The id is also the request code, so each kind keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes it with the latest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // optString gives "" when title or text is missing.
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(message.optString("title"))
                    .setContentText(message.optString("text"))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            manager.notify(id, builder.build());
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data " + e.toString());
        }
    }

    /**
     * Prints the HTML in {"html"} through the print framework, once a web view has laid it out.
     */
    public void Print(String json) {
        final String html;
        try {
            // A missing "html" key throws JSONException, so nothing is printed.
            html = new JSONObject(json).getString("html");
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data " + e.toString());
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, because a WebView must be created and used there.
                printWebView = new WebView(MainActivity.this);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        String jobName = getString(R.string.app_name);
                        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        // Printing waits until the page has finished loading, so the adapter has
                        // content to print.
                        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
                        // The reference is dropped once the print job is handed over.
                        printWebView = null;
                    }
                });
                printWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }
}
