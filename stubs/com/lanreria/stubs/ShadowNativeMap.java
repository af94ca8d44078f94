package com.lanreria.stubs;

import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the native (C++) half of React Native's native maps: a WritableNativeMap keeps its
 * entries in Java and a ReadableNativeMap reads them back.
 */
@Implements(NativeMap.class)
public class ShadowNativeMap {
    protected final Map<String, Object> entries = new LinkedHashMap<>();

    @Implementation
    @Override
    public String toString() {
        return entries.toString();
    }

    @Implements(ReadableNativeMap.class)
    public static class Readable extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return entries.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return entries.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            Object[] types = new Object[entries.size()];
            int i = 0;
            for (Object value : entries.values()) {
                // Any value other than null, Boolean, Double, String or ReadableMap is typed
                // Array, so an Integer put here would be mistyped; putInt stores a double for that
                // reason.
                types[i++] = value == null ? ReadableType.Null : value instanceof Boolean ? ReadableType.Boolean
                        : value instanceof Double ? ReadableType.Number : value instanceof String ? ReadableType.String
                        : value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
            }
            return types;
        }
    }

    @Implements(WritableNativeMap.class)
    public static class Writable extends Readable {
        @Implementation
        protected void putBoolean(String key, boolean value) {
            entries.put(key, value);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            entries.put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            entries.put(key, (double) value);
        }

        @Implementation
        protected void putNull(String key) {
            entries.put(key, null);
        }

        @Implementation
        protected void putString(String key, String value) {
            entries.put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            entries.put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            entries.put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            entries.putAll(((ShadowNativeMap) Shadow.extract(source)).entries);
        }
    }
}
