/*
 * Stand-in for the HERE SDK's GestureState (map renderer and routing server, not served here).
 */
package com.here.sdk.gestures;

public enum GestureState { BEGIN, UPDATE, END }
