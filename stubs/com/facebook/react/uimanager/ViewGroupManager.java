/*
 * Stand-in for React Native's ViewGroupManager (host program: its bridge needs native libraries built only for Android): a view manager
 * whose views hold child views.
 */
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {

    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }

    public void removeViewAt(T parent, int index) {
        parent.removeViewAt(index);
    }

    public void removeAllViews(T parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            removeViewAt(parent, i);
        }
    }
}
