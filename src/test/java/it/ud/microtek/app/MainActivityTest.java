/*
 * Starts MainActivity through AppHarness and checks the Cordova app it hosts. It covers the start
 * page and registered plugins, notifications and their launch intents, OAuth redirects, printing
 * through a separate WebView, and reloading through the custom engine. Plugin answers are read
 * from the harness's result lines, and private state is reached by reflection.
 */
package it.ud.microtek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    private CordovaWebView appView() throws Exception {
        // appView is private in CordovaActivity, so it is read by reflection from the running
        // activity.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    @Test
    public void startsWithConfigContentAndBothPluginsAnswering() throws Exception {
        WebView webView = (WebView) appView().getView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/index.html"));
        assertNotNull(appView().getPluginManager().getPlugin("BraintreeCordovaPlugin"));

        genericMsg("VISIBILITY", "");
        call("MicrotekPlugin", "registerCallback", "[]");
        // The first line sent back is a NO_RESULT, ahead of the VISIBILITY answer.
        assertEquals("MicrotekPlugin NO_RESULT No result", results.get(0));
        assertTrue(results.contains("MicrotekPlugin OK VISIBILITY true "));
        // registerCallback is not accepted by MicrotekPlugin, so it answers an error naming the
        // action.
        assertTrue(results.contains("MicrotekPlugin ERROR Invalid action: registerCallback passed"));
    }

    @Test
    public void notificationsBringTheAppBackOrRestartIt() throws Exception {
        genericMsg("SEND_NOTIFICATION", "{\"title\":\"Corsa\",\"text\":\"Nuova corsa\"}");
        genericMsg("RESTART_NOTIFICATION_APP", "{\"title\":\"Riavvio\",\"text\":\"Tocca per riavviare\"}");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // SEND_NOTIFICATION uses id 1 and RESTART_NOTIFICATION_APP uses id 2.
        Notification bring = shadowOf(manager).getNotification(1);
        assertEquals("Corsa", bring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuova corsa", bring.extras.getString(Notification.EXTRA_TEXT));
        Intent bringIntent = shadowOf(bring.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), bringIntent.getComponent().getClassName());
        // REORDER_TO_FRONT brings the running activity forward instead of starting another.
        assertTrue((bringIntent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        Notification restart = shadowOf(manager).getNotification(2);
        assertEquals("Riavvio", restart.extras.getString(Notification.EXTRA_TITLE));
        int flags = shadowOf(restart.contentIntent).getSavedIntent().getFlags();
        // Exactly NEW_TASK and CLEAR_TASK, so a tap discards the current task and starts fresh.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, flags);
    }

    @Test
    public void oauthAnswersTheRedirectThatOpenedTheApp() throws Exception {
        // Before any redirect has arrived, OAUTH answers an empty string.
        genericMsg("OAUTH", "");
        // Delivers the redirect as a new intent to the running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("microtek://oauth?code=42")));
        genericMsg("OAUTH", "");
        assertTrue(results.contains("MicrotekPlugin OK OAUTH  "));
        assertTrue(results.contains("MicrotekPlugin OK OAUTH microtek://oauth?code=42 "));
    }

    @Test
    public void printLaysTheHtmlOutInAWebViewAndPrintsIt() throws Exception {
        genericMsg("PRINT", "{\"html\":\"<h1>Ricevuta</h1>\"}");
        Field field = MainActivity.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        WebView printView = (WebView) field.get(activity);
        ShadowWebView shadow = shadowOf(printView);
        // The HTML is loaded through loadDataWithBaseURL.
        assertEquals("<h1>Ricevuta</h1>", shadow.getLastLoadDataWithBaseURL().data);

        // Finishing the page load leads to printing, after which the field is cleared.
        shadow.getWebViewClient().onPageFinished(printView, "about:blank");
        assertNull(field.get(activity));
    }

    @Test
    public void reloadLoadsThePageAfreshThroughTheEngine() throws Exception {
        assertTrue(appView().getEngine() instanceof AppWebViewEngine);
        genericMsg("RELOAD", "");
        assertTrue(results.contains("MicrotekPlugin OK WRITE_TO_LOG MicrotekPlugin::ReloadApp "));
        WebView webView = (WebView) appView().getView();
        // Reload loads the bundled index.html from the assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
