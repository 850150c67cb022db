/*
 * Contract for delivering a named event with a text message and, optionally, raw bytes.
 */
package it.ud.microtek.app.plugins;

public interface HtmlApp {
    void Send(String evtName, String message);
    void Send(String evtName, String message, byte[] binary);
}
