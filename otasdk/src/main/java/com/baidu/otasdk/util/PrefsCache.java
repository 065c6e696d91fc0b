/*
 * Keeps an in-memory copy of the saturn_sp_data SharedPreferences. init loads every stored entry
 * once, reads come only from the map, and writes update the map and then apply() to disk without
 * waiting. Call init before any put, because prefs stays null until then.
 */
package com.baidu.otasdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PrefsCache {
    private static SharedPreferences prefs;
    private static ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    private static boolean initialized = false;

    public static void init(Context context) {
        // Only the first call loads; later calls return at once and ignore their context.
        if (initialized) {
            return;
        }
        initialized = true;

        prefs = context.getSharedPreferences("saturn_sp_data", Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String, ?>> prefsSet = prefs.getAll().entrySet();
        for (Map.Entry<String, ?> entry : prefsSet) {
            cache.put(entry.getKey(), entry.getValue());
        }
    }

    public static void putString(String key, String value) {
        // ConcurrentHashMap rejects null, so a null value throws here before anything is written.
        cache.put(key, value);
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        if (containsKey(key)) {
            // A key holding a non-String value throws ClassCastException here.
            return (String) cache.get(key);
        }
        return "";
    }

    public static void putBoolean(String key, boolean value) {
        cache.put(key, value);
        prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (containsKey(key)) {
            // Unboxes the cached Boolean; a key stored with another type throws.
            return (boolean) cache.get(key);
        }
        return defValue;
    }

    private static boolean containsKey(String key)
    {
        return cache.containsKey(key);
    }
}
