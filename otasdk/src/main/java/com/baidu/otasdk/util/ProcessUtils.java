/*
 * Finds the calling process's name by matching its pid in ActivityManager's running-process list.
 * It returns an empty string when the service, the list or a matching entry is missing.
 */
package com.baidu.otasdk.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ProcessUtils {

    public static String getCurrentProcessName(Context context)
    {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return "";
        }

        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return "";
        }

        final int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Entries with a null name are skipped, so the search continues.
            if (info.pid == pid && info.processName != null) {
                return info.processName;
            }
        }
        return "";
    }
}
