/*
 * Stand-in for React Native's ReactRootView (host program: its bridge needs native libraries built only for Android): a plain FrameLayout.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }
}
