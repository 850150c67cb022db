/*
 * Stand-in for React Native's Arguments (host program: its bridge needs native libraries built only for Android): maps in plain Java.
 */
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
