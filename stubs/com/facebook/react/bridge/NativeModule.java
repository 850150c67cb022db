/*
 * Stand-in for React Native's NativeModule (host program: its bridge needs native libraries built only for Android).
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
