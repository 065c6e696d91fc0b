package com.baidu.otasdk.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.otasdk.util.DexElementsPatcher;
import com.baidu.otasdk.util.DexLoaderUtils;
import com.baidu.otasdk.util.OtaTaskReporter;
import com.baidu.otasdk.util.PrefsCache;

import java.io.File;

/**
 * Starts the SDK: loads the plug-ins found as "<plugin>.apk" or "<plugin>.dex" in the app's files
 * directory ahead of the app's own classes.
 */
public final class OtaSdkLoader {
    /**
     * Runs in every process. Only the main process records, for a plug-in with a pending task,
     * whether it loaded; OtaTaskReporter reports that there.
     */
    public static void start(Context context, boolean mainProcess) {
        PrefsCache.init(context);
        for (String plugin : OtaTaskReporter.PLUGIN_NAMES) {
            boolean loaded = loadPlugin(context, plugin);
            if (mainProcess && !TextUtils.isEmpty(PrefsCache.getString(plugin + "_task_id"))) {
                PrefsCache.putBoolean(plugin + "_install", loaded);
            }
        }
    }

    public static IOtaSdkHelper createSdkHelper(Context context) {
        return new IOtaSdkHelper() {
        };
    }

    private static boolean loadPlugin(Context context, String plugin) {
        File file = new File(context.getFilesDir(), plugin + ".apk");
        if (!file.exists()) {
            file = new File(context.getFilesDir(), plugin + ".dex");
        }
        if (!file.exists()) {
            return false;
        }
        try {
            ClassLoader appLoader = context.getClassLoader();
            ClassLoader loader = DexLoaderUtils.createDexLoader(context, appLoader, file.getAbsolutePath());
            DexElementsPatcher.injectDexElements(appLoader, loader);
            return true;
        } catch (RuntimeException e) {
            Log.e("saturn_ota", "load " + plugin + " failed", e);
            return false;
        }
    }
}
