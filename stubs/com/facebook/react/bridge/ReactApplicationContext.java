/*
 * Stand-in for React Native's ReactApplicationContext (host program: its bridge needs native libraries built only for Android).
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context base) {
        super(base);
    }
}
