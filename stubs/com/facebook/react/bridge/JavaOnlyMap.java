/*
 * Stand-in for React Native's maps (host program: its bridge needs native libraries built only for Android): a map in plain Java, made
 * empty or from the JSON a host is given.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HashMap-backed, built empty or from org.json with nested objects and arrays converted and JSON
 * NULL made null; it offers only a few of React Native's map accessors.
 */
public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    public static JavaOnlyMap fromJson(JSONObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.values.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) return fromJson((JSONObject) value);
        if (value instanceof JSONArray) return JavaOnlyArray.fromJson((JSONArray) value);
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) values.get(name)).doubleValue();
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
