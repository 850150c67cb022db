/*
 * Stand-in for the HERE SDK's Gestures: keeps the default actions turned off and the pinch listener (map renderer and routing server, not served here).
 */
package com.here.sdk.gestures;

import java.util.EnumSet;
import java.util.Set;

public class Gestures {
    private final Set<GestureType> disabledDefaultActions = EnumSet.noneOf(GestureType.class);
    private PinchRotateListener pinchRotateListener;

    public void disableDefaultAction(GestureType type) {
        disabledDefaultActions.add(type);
    }

    public void setPinchRotateListener(PinchRotateListener listener) {
        pinchRotateListener = listener;
    }

    public PinchRotateListener getPinchRotateListener() {
        return pinchRotateListener;
    }
}
