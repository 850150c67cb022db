/*
 * Stand-in for React Native's JavaScriptModule (host program: its bridge needs native libraries built only for Android): what the host
 * hands a context for getJSModule.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
