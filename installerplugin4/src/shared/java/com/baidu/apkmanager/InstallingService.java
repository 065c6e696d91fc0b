/*
 * Bound by ApkManagerService once per install. onBind records the task id, registers a session
 * callback on the main looper, starts a worker thread that runs install, and returns a
 * ServiceCallback that leads to cancel. install creates a session, writes the apk as "base.apk"
 * and commits it, and onFinished turns the session result into a success or failure. Both finish
 * and cancel must first claim end(), which sets finished under the instance lock. Only the first
 * caller reports, posting to ApkManagerService and then calling release. release clears the static
 * running flag and wakes ApkManagerService's handler thread, which waits on the class monitor.
 */
package com.baidu.apkmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.baidu.apkmanager.binder.ServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the apk that ApkManagerService binds it with through a PackageInstaller session and
 * reports progress and the outcome back to ApkManagerService. Shared by the installer plug-ins:
 * each compiles it with its own ApkManagerService.
 */
public class InstallingService extends Service {
    private static final String TAG = InstallingService.class.getSimpleName();

    /** True from the bind of an install until its outcome has been reported. */
    static boolean running = false;

    private int apkInfoId;
    /**
     * Stays -1 until install creates the session, which tells cancel whether there is a session to
     * abandon.
     */
    private int sessionId = -1;
    private boolean finished = false;
    private PackageInstaller installer;

    private final PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int id) {
        }

        @Override
        public void onBadgingChanged(int id) {
        }

        @Override
        public void onActiveChanged(int id, boolean active) {
        }

        @Override
        public void onProgressChanged(int id, float progress) {
            // Progress from 0 to 1 becomes a percentage, so 0.5 is sent as 50. Updates after end()
            // are dropped.
            if (id == sessionId && !finished) {
                ApkManagerService.instance.requestProgress(apkInfoId, (int) (progress * 100));
            }
        }

        @Override
        public void onFinished(int id, boolean success) {
            // The callback sees every session of this app's installer, so other sessions are
            // ignored.
            if (id != sessionId) {
                return;
            }
            if (success) {
                finish(true, 0, null);
            } else {
                finish(false, PackageInstaller.STATUS_FAILURE, "the apk could not be installed");
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Integer.MIN_VALUE when the extra is missing, the same initial value InstallInfo uses.
        apkInfoId = intent.getIntExtra("apkinfo_id", Integer.MIN_VALUE);
        installer = getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
        // The file copy blocks, so it runs on its own thread and onBind returns the binder at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                install(intent);
            }
        }, TAG).start();
        return new ServiceCallback() {
            @Override
            public void onCancel() {
                cancel();
            }
        };
    }

    private void install(Intent intent) {
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        ApplicationInfo appInfo = intent.getParcelableExtra("com.baidu.apkmanager.applicationInfo");
        if (appInfo != null) {
            params.setAppPackageName(appInfo.packageName);
        }
        params.setOriginatingUri((Uri) intent.getParcelableExtra(Intent.EXTRA_ORIGINATING_URI));
        params.setReferrerUri((Uri) intent.getParcelableExtra(Intent.EXTRA_REFERRER));
        params.setOriginatingUid(intent.getIntExtra(Intent.EXTRA_ORIGINATING_UID, -1));
        File apk = new File(intent.getData().getPath());
        PackageInstaller.Session session = null;
        try {
            // The finished check and session creation share the lock with cancel. Either cancel
            // comes first and no session is made, or cancel sees sessionId and abandons the
            // session.
            synchronized (this) {
                if (finished) {
                    return;
                }
                sessionId = installer.createSession(params);
                session = installer.openSession(sessionId);
            }
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                FileUtils.copy(in, out);
                session.fsync(out);
            }
            // The request code is the session id, which keeps each session's PendingIntent
            // distinct.
            Intent status = new Intent(TAG).setPackage(getPackageName());
            session.commit(PendingIntent.getBroadcast(this, sessionId, status,
                    PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "install failed", e);
            if (session != null) {
                session.abandon();
            }
            // String.valueOf turns a missing exception message into "null". After a cancel, end()
            // has already been claimed, so nothing more is reported.
            finish(false, PackageInstaller.STATUS_FAILURE, String.valueOf(e.getMessage()));
        }
    }

    /** Answers a cancel from ApkManagerService: the session is abandoned and the task aborted. */
    private void cancel() {
        synchronized (this) {
            if (!end()) {
                return;
            }
            if (sessionId != -1) {
                installer.abandonSession(sessionId);
            }
        }
        // Code 4 reaches handleInstallAborted, which replies cancelled, unbinds this service and
        // starts the next task.
        ApkManagerService.instance.postRemove(apkInfoId);
        release();
    }

    private void finish(boolean success, int code, String message) {
        if (!end()) {
            return;
        }
        if (success) {
            ApkManagerService.instance.postSuccess(apkInfoId);
        } else {
            ApkManagerService.instance.postFailure(apkInfoId, code, message);
        }
        release();
    }

    /** Ends the install once: false when it has already ended. Session events are no longer heard. */
    private synchronized boolean end() {
        if (finished) {
            return false;
        }
        finished = true;
        installer.unregisterSessionCallback(sessionCallback);
        return true;
    }

    /**
     * Static because running is shared by every instance. notifyAll wakes the waits in
     * ApkManagerService's outcome handlers.
     */
    private static void release() {
        synchronized (InstallingService.class) {
            running = false;
            InstallingService.class.notifyAll();
        }
    }
}
