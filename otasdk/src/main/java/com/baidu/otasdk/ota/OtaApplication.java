/*
 * Application base class that starts the SDK loader in every process. It creates the SDK helper,
 * starts pending-result reporting and calls initService only when the process name does not end
 * with ":installer". attachBaseContext sets mainProcess, and onCreate then reads it.
 */
package com.baidu.otasdk.ota;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.commonlib.interfaces.IOtaSdkHelper;
import com.baidu.otasdk.plugin.OtaSdkLoader;
import com.baidu.otasdk.util.OtaTaskReporter;
import com.baidu.otasdk.util.ProcessUtils;

public abstract class OtaApplication extends Application {
    private boolean mainProcess = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        String processName = ProcessUtils.getCurrentProcessName(base);
        Log.d(Constants.TAG, "attachBaseContext:" + processName);
        // An empty name, returned when the process lookup fails, also counts as the main process.
        if (! processName.endsWith(":installer")) {
            mainProcess = true;
        }

        OtaSdkLoader.start(this, mainProcess);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (mainProcess) {
            IOtaSdkHelper sdkHelper = OtaSdkLoader.createSdkHelper(this);
            OtaTaskReporter.startReporting();
            initService(sdkHelper);
        }
    }

    protected abstract void initService(IOtaSdkHelper sdkHelper);
}
