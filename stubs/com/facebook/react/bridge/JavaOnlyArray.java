/*
 * Stand-in for React Native's arrays (host program: its bridge needs native libraries built only for Android): an array in plain Java,
 * made from the JSON a host is given.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values = new ArrayList<>();

    public static JavaOnlyArray fromJson(JSONArray json) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < json.length(); i++) {
            array.values.add(JavaOnlyMap.fromJsonValue(json.opt(i)));
        }
        return array;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isNull(int index) {
        return values.get(index) == null;
    }

    @Override
    public int getInt(int index) {
        return ((Number) values.get(index)).intValue();
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
