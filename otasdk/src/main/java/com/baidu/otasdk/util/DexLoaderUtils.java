/*
 * Creates a DexClassLoader for a module file, and checks whether a class name resolves.
 */
package com.baidu.otasdk.util;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;

public final class DexLoaderUtils {

    public static ClassLoader createDexLoader(final Context context, final ClassLoader parent, final String modulePath)
    {
        // getDir creates the private "app_dexs" directory if it is missing, and optimized dex
        // output goes there.
        File rootDir = context.getDir("dexs", Context.MODE_PRIVATE);

        final String optimizedDir = rootDir.getAbsolutePath();
        // Native libraries are searched only in the app's own library directory.
        return new DexClassLoader(modulePath,
                optimizedDir, context.getApplicationInfo().nativeLibraryDir, parent);
    }

    /**
     * 判断类是否存在
     */
    public static boolean classExists(String className) {
        try {
            // Resolves through this class's loader, so injected dex elements are searched too.
            Class.forName(className);
            return true;
        } catch (Exception e) {
            Log.e("saturn_ota", "DexLoad Error:" + e.toString());
            return false;
        }
    }
}
