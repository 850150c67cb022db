/*
 * Stand-in for React Native's ReadableArray (host program: its bridge needs native libraries built only for Android).
 */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    int getInt(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
