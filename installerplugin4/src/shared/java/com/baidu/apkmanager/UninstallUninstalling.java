package com.baidu.apkmanager;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Deletes the package that ApkManagerService binds it with, for the calling user (the user that
 * ApkManagerService puts in the intent), and reports the outcome back to ApkManagerService.
 * Shared by the installer plug-ins: each compiles it with its own ApkManagerService.
 */
public class UninstallUninstalling extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        final int apkInfoId = intent.getIntExtra("apkinfo_id", 0);
        ApplicationInfo appInfo = intent.getParcelableExtra("com.baidu.apkmanager.applicationInfo");
        int flags = intent.getBooleanExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, false)
                ? PackageManager.DELETE_ALL_USERS : 0;
        getPackageManager().deletePackage(appInfo.packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) {
                if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                    ApkManagerService.instance.postDeleteSuccess(apkInfoId);
                } else {
                    ApkManagerService.instance.postDeleteFailure(apkInfoId, returnCode,
                            "the apk could not be deleted: " + returnCode);
                }
            }
        }, flags);
        return new Binder();
    }
}
