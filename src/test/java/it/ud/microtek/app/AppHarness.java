package it.ud.microtek.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the console does, and keeps every result the plugins send back, one
 * line each as the console prints it.
 */
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        Console.setUpPhone();
        Console.grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected void call(String service, String action, String args) throws Exception {
        Console.exec(activity, service, action, args, result -> results.add(Console.describe(service, result)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void genericMsg(String payload, String json) throws Exception {
        call("MicrotekPlugin", "genericMsg", new org.json.JSONArray().put(payload).put(json).toString());
    }

    /**
     * Waits up to five seconds for a result line that starts with prefix.
     */
    protected String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String result : results) {
                if (result.startsWith(prefix)) return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result " + prefix + " in " + results);
    }
}
