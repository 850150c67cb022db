/*
 * Stand-in for React Native's ThemedReactContext (host program: its bridge needs native libraries built only for Android): the context views
 * are made in; it shares the JavaScript modules of its application context.
 */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, reactApplicationContext);
    }
}
