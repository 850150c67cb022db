/*
 * A Cordova system web view engine that can reload a URL on the UI thread.
 */
package it.ud.microtek.app;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The app's web view engine, named by config.xml's "webview" preference.
 */
public class AppWebViewEngine extends SystemWebViewEngine implements IWebView {

    public AppWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public void startReload(final String url) {
        // loadUrl runs on the UI thread, since web views must be used there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl(url, true);
            }
        });
    }
}
