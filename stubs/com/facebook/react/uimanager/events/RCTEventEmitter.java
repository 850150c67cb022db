/*
 * Stand-in for React Native's RCTEventEmitter (host program: its bridge needs native libraries built only for Android): the JavaScript
 * side that receives a view's events.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter extends JavaScriptModule {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
