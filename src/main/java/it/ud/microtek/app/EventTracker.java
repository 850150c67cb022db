package it.ud.microtek.app;

import it.ud.microtek.app.plugins.HtmlApp;

/**
 * The one tracker of the app; it keeps the plugin that sends events to the page.
 */
public class EventTracker {

    private static final EventTracker instance = new EventTracker();
    private HtmlApp htmlApp;

    public static EventTracker getInstance() {
        return instance;
    }

    public void SetHtmlApp(HtmlApp html) {
        htmlApp = html;
    }
}
