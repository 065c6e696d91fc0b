/*
 * Reads and writes a named field declared directly on the given class through reflection, lifting
 * access checks and logging instead of throwing when the field is absent or the object does not
 * fit.
 */
package com.baidu.otasdk.util;

import android.util.Log;

import java.lang.reflect.Field;

public final class ReflectUtils {

    /**
     * Reads the field declared on clazz; null when it is missing or obj is no clazz.
     */
    public static Object getField(Object obj, Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(obj);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Log.e("saturn_ota", "getField " + name + ": " + e);
            return null;
        }
    }

    /**
     * Failures are only logged, so a caller cannot tell a failed write from a successful one.
     */
    public static void setField(Object obj, Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Log.e("saturn_ota", "setField " + name + ": " + e);
        }
    }
}
