package it.ud.microtek.app;

/**
 * A web view engine that can load the app's page afresh.
 */
public interface IWebView {
    void startReload(String url);
}
