/*
 * Uses reflection on dalvik.system.BaseDexClassLoader to rebuild the original loader's
 * pathList.dexElements array with the new loader's elements placed first. Class lookups through
 * the original loader then search the new module's dex files before its own.
 */
package com.baidu.otasdk.util;

import android.util.Log;

import java.lang.reflect.Array;

public final class DexElementsPatcher {

    /**
     * Puts newLoader's dex elements ahead of originLoader's, so a class in the new module is found
     * before a same-named class already on the original path.
     */
    public static void injectDexElements(ClassLoader originLoader, ClassLoader newLoader)
    {
        // Both loaders must be BaseDexClassLoader instances with a pathList field.
        Object originElements = getDexElements(getPathList(originLoader));
        Object newElements = getDexElements(getPathList(newLoader));

        Object combined = mergeArrays(originElements, newElements);
        Object pathList = getPathList(originLoader);

        if( pathList == null ) {
            Log.e("saturn_ota", "pathList is null");
            return;
        }

        ReflectUtils.setField(pathList, pathList.getClass(), "dexElements", combined);
    }

    /**
     * Reads the private pathList field declared on BaseDexClassLoader; it returns null only when
     * that class cannot be found.
     */
    private static Object getPathList(Object baseDexClassLoader)
    {
        try {
            return ReflectUtils.getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts second's items first, then first's: first [a, b] and second [c] give [c, a, b].
     */
    private static Object mergeArrays(Object first, Object second)
    {
        // The component type comes from the original array, so the result fits the dexElements
        // field it replaces.
        Class<?> componentType = first.getClass().getComponentType();
        int i = Array.getLength(first);
        int j = Array.getLength(second);
        Object result = Array.newInstance(componentType, i + j);
        for (int k = 0; k < j; k++) {
            Array.set(result, k, Array.get(second, k));
        }
        for (int k = 0; k < i; k++) {
            Array.set(result, j + k, Array.get(first, k));
        }
        return result;
    }

    private static Object getDexElements(Object pathList)
    {
        return ReflectUtils.getField(pathList, pathList.getClass(), "dexElements");
    }
}
