/*
 * Gives the same startup as OtaApplication through static calls from a host Application. The host
 * calls attachBaseContext first and onCreate later, and its IOtaListener receives the SDK helper.
 * State lives in static fields, so calling onCreate before attachBaseContext does nothing, because
 * mainProcess is still false.
 */
package com.baidu.otasdk.ota;

import android.content.Context;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.otasdk.plugin.OtaSdkLoader;
import com.baidu.otasdk.util.OtaTaskReporter;
import com.baidu.otasdk.util.ProcessUtils;

public class OtaApplicationInit {
    private static Context context;
    private static boolean mainProcess = false;
    private static IOtaListener listener;

    public static void attachBaseContext(Context base, IOtaListener l) {
        // The listener and context are kept for onCreate; in the main process a null listener
        // makes onCreate throw.
        listener = l;
        context = base;
        String processName = ProcessUtils.getCurrentProcessName(base);
        Log.d(Constants.TAG, "attachBaseContext:" + processName);
        if (!processName.endsWith(":installer")) {
            mainProcess = true;
        }

        OtaSdkLoader.start(base, mainProcess);
    }

    public static void onCreate() {
        if (mainProcess) {
            IOtaSdkHelper sdkHelper = OtaSdkLoader.createSdkHelper(context);
            OtaTaskReporter.startReporting();
            listener.initService(sdkHelper);
        }
    }

    public interface IOtaListener {
        void initService(IOtaSdkHelper sdkHelper);
    }
}
