/*
 * Stand-in for the HERE SDK's GestureType (map renderer and routing server, not served here).
 */
package com.here.sdk.gestures;

public enum GestureType { PINCH_ROTATE, TWO_FINGER_PAN }
