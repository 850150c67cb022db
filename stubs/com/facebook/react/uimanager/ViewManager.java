/*
 * Stand-in for React Native's ViewManager (host program: its bridge needs native libraries built only for Android): makes a view, sets
 * its props through the @ReactProp setters, and takes commands.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * Calls the setter of each prop given; a null number becomes 0.
     */
    public void updateProperties(T view, ReadableMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method setter : getClass().getMethods()) {
                ReactProp annotation = setter.getAnnotation(ReactProp.class);
                if (annotation == null || !annotation.name().equals(prop.getKey())) continue;
                Object value = prop.getValue();
                Class<?> type = setter.getParameterTypes()[1];
                if (type == double.class) value = value == null ? 0d : ((Number) value).doubleValue();
                else if (type == int.class) value = value == null ? 0 : ((Number) value).intValue();
                try {
                    setter.invoke(this, view, value);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Setting prop " + prop.getKey() + " failed", e);
                }
            }
        }
    }

    /**
     * Called when the view is dropped for good.
     */
    public void onDropViewInstance(T view) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
