/*
 * Stand-in for React Native's WritableMap (host program: its bridge needs native libraries built only for Android).
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putDouble(String key, double value);

    void putInt(String key, int value);
}
