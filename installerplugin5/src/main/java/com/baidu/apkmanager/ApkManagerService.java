/*
 * Runs a bound service that queues apk installs and uninstalls for a registered client and reports
 * each outcome back as Messenger messages. Every incoming message is dispatched by its what code
 * on a private HandlerThread, and installTasks and deleteTasks are changed only on that thread. An
 * install request copies the apk into the cache directory, parses it and queues it. Only one
 * InstallingService binding runs at a time, gated by the static InstallingService.running flag,
 * and each install outcome starts the next queued task. Uninstalls look the package up through the
 * package manager service and bind UninstallUninstalling per task.
 */
package com.baidu.apkmanager;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.pkg.FrameworkPackageUserState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.apkmanager.binder.ServiceCallback;

import java.io.File;
import java.util.UUID;

/**
 * apk管理模块 <br/>
 */
public class ApkManagerService extends Service {
    private static final String TAG = ApkManagerService.class.getSimpleName();

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    /**
     * Per-install state, stored in installTasks under apkInfoId. installState moves from 0 to 1
     * when bindInstaller runs, and cancel and abort read it to tell a bound task from a merely
     * queued one.
     */
    static class InstallInfo {
        /**
         * apk唯一id
         */
        private int apkInfoId = Integer.MIN_VALUE;
        private PackageParser.SigningDetails manifestDigest;
        /**
         * apk安装状态
         */
        private int installState = 0;
        /**
         * 安装服务连接对象
         */
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stores the binder under the InstallInfo monitor and wakes awaitAndCancelInstall,
                // which waits until installer is non-null.
                synchronized (InstallInfo.this) {
                    InstallInfo.this.installer = (ServiceCallback) service;
                    InstallInfo.this.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // NOTE: not fired in the same process by unbind
            }
        };
        /**
         * apk文件路径
         */
        private Uri apkUri;
        private Context context = null;
        private ServiceCallback installer = null;
        private PackageInfo packageInfo = null;
        /**
         * Optional origin extras. A null uri or package name, or a uid of -1, is left out of the
         * install intent by bindInstaller.
         */
        private Uri originatingUri = null;
        private Uri referrerUri = null;
        private int originatingUid = -1;
        private String installerPackage = null;

        /**
         * 
         * @param apkInfoId
         *          apk身份Id
         * @param apkUri
         *          apk文件路径
         * @param context
         *          上下文对象
         */
        InstallInfo(int apkInfoId, Uri apkUri, Context context) {
            this.apkInfoId = apkInfoId;
            this.apkUri = apkUri;
            this.context = context.getApplicationContext();
        }

        /**
         * 等待安装服务连接后调用其回调
         */
        private void awaitAndCancelInstall() {
            // Runs on the handler thread and blocks it until onServiceConnected, delivered on the
            // main thread, stores the installer. Only then is onCancel called. An interrupt is
            // printed and the wait resumes.
            synchronized (this) {
                while (installer == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                installer.onCancel();
            }
        }

        /**
         * 安装完成后解除与安装服务的绑定
         */
        private void unbindInstallService() {
            context.unbindService(connection);
        }

        /**
         * 启动后台安装服务
         */
        private void bindInstaller() {
            // Builds an explicit intent for InstallingService. It carries the apk uri as data,
            // plus the application info, signing details and task id. packageInfo must already be
            // set by handleInstallRequest.
            Intent service = new Intent();
            service.setClass(context, InstallingService.class);
            service.putExtra("com.baidu.apkmanager.applicationInfo", packageInfo.applicationInfo);
            service.setData(apkUri);
            service.putExtra("com.baidu.apkmanager.extras.manifest_digest", this.manifestDigest);
            service.putExtra("apkinfo_id", this.apkInfoId);
            if (originatingUri != null) {
                service.putExtra(Intent.EXTRA_ORIGINATING_URI, originatingUri);
            }
            if (referrerUri != null) {
                service.putExtra(Intent.EXTRA_REFERRER, referrerUri);
            }
            if (originatingUid != -1) {
                service.putExtra(Intent.EXTRA_ORIGINATING_UID, originatingUid);
            }
            if (installerPackage != null) {
                service.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, installerPackage);
            }

            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
            this.installState = 1;
        }
    }

    /**
     * Per-uninstall state, stored in deleteTasks by id. handleDeleteRequest fills details before
     * startDelete binds UninstallUninstalling.
     */
    static class DeleteInfo {
        private int apkInfoId = 0;
        /**
         * 包的uri
         */
        private Uri apkUri;
        private Context context;
        private Binder binder = null;
        private PackageDetails details = new PackageDetails();
        /**
         * 删除服务连接对象
         */
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DeleteInfo.this.binder = (Binder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // NOTE: not fired in the same process by unbind
            }

        };

        /**
         * 
         * @param apkInfoId
         *          apk身份Id
         * @param apkUri
         *          apk文件路径
         * @param context
         *          上下文对象
         */
        DeleteInfo(int apkInfoId, Uri apkUri, Context context) {
            this.apkInfoId = apkInfoId;
            this.apkUri = apkUri;
            this.context = context.getApplicationContext();
        }

        /**
         * 删除完成后解除与删除服务的绑定
         */
        private void unbindDeleteService() {
            context.unbindService(connection);
        }

        /**
         * 启动后台删除服务
         */
        @SuppressLint("NewApi")
        private void startDelete() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                throw new IllegalStateException("version is wrong");
            }
            Log.d(TAG, "delete info: id " + apkInfoId);
            // Unlike installs, each delete task binds its own UninstallUninstalling immediately,
            // with no queue and no running flag.
            Intent intent = new Intent(context, UninstallUninstalling.class);
            intent.putExtra("apkinfo_id", apkInfoId);
            intent.putExtra("uninstall_user", details.user);
            intent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, details.allUsers);
            intent.putExtra("com.baidu.apkmanager.applicationInfo", details.applicationInfo);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    static class PackageDetails {
        public ApplicationInfo applicationInfo;
        public ActivityInfo activityInfo;
        public UserHandle user;
        public boolean allUsers;
    }

    /**
     * 存放安装任务的队列
     */
    private SparseArray<InstallInfo> installTasks = new SparseArray<InstallInfo>();

    private SparseArray<DeleteInfo> deleteTasks = new SparseArray<DeleteInfo>();

    /**
     * Service返回的Messenger
     */
    private Messenger messenger = null;
    /**
     * Client that receives results. It is set only while null, by onBind or by message 10, and
     * cleared by onUnbind.
     */
    private Messenger clientMessenger = null;


    /**
     * 处理发送过来的消息
     */
    private  Handler.Callback callback = new Handler.Callback() {
        // Codes are 0 install, 1 cancel, 2 success, 3 failure, 4 abort and 5 progress for
        // installs, 7 delete, 8 success and 9 failure for uninstalls, and 10 client registration.
        // Unknown codes are ignored. The codes 2–5, 8 and 9 are reused in the messages sent to the
        // client. Returning true keeps the Handler's own handleMessage from running.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                handleCancel(msg);
                break;
            case 0:
                handleInstallRequest(msg);
                break;
            case 2:
                handleInstallSuccess(msg);
                break;
            case 3:
                handleInstallFailure(msg);
                break;
            case 4:
                handleInstallAborted(msg);
                break;
            case 5:
                handleInstallProgress(msg);
                break;
            case 7:
                handleDeleteRequest(msg);
                break;
            case 8:
                handleDeleteSuccess(msg);
                break;
            case 9:
                handleDeleteFailure(msg);
                break;
            case 10:
                onClientRegister(msg);
                break;
            default:
                break;
            }
            return true;
        }
    };

    /**
     * msg.replyTo becomes the client only if none is registered yet. A message with no replyTo
     * changes nothing.
     */
    private void onClientRegister(Message msg) {
        Log.d(TAG,"test!!!!!!");
        if(clientMessenger == null) {
            synchronized(this) {
                if(clientMessenger == null) {
                    Messenger messenger = msg.replyTo;
                    if(messenger != null) {
                        clientMessenger = messenger;
                    }
                }
            }
        }
    }

    /**
     * Cancels the task whose id is in arg1. A queued task (state 0), or an unknown id, ends in
     * postRemove, which loops back as code 4. By then the task is gone, so handleInstallAborted
     * answers through notifyCancelled. A queued task also has its cached copy deleted first. A
     * bound task stays in installTasks and only receives onCancel once its binder is available.
     */
    private void handleCancel(Message msg) {
        int id = msg.arg1;
        Log.d(TAG, "info.id: " +id);
        final InstallInfo info = installTasks.get(id);
        if (info == null) {
            postRemove(id);
        } else {
            if (info.installState == 1) {
                Log.d(TAG, "whatApkInstallCancelstatus");
                info.awaitAndCancelInstall();
                Log.w(TAG, "apk is installing and could not cancel before android 5.0");
            } else {
                installTasks.remove(id);
                new File(info.apkUri.getPath()).delete();
                postRemove(id);
            }
        }
    }

    /**
     * 安装任务的安装进度
     */
    private void handleInstallProgress(Message msg) {
        // arg1 is the task id and arg2 the progress, which is forwarded unchanged as code 5. For
        // an id not in installTasks, the service stops InstallingService instead and starts the
        // first queued task, if any.
        int id = msg.arg1;
        final InstallInfo info = installTasks.get(id);
        if (info != null) {
            // 发送安装进度
            int progress = msg.arg2;
            requestProgress(info.apkInfoId, progress);
        } else {
            // 如果当前已经完成所有的安装请求，关闭InstallingService，防止InstallingService一直在
            stopInstallService();
            // 如果任务队列不为空，启动后台服务
            if (installTasks.size() > 0) {
                // Blocks the handler thread on the InstallingService class monitor until running
                // is false. Waking needs another thread to clear the flag and notify the class.
                // The same wait precedes every queue advance below.
                synchronized (InstallingService.class) {
                    while (InstallingService.running) {
                        try {
                            InstallingService.class.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // keyAt(0) is the smallest key in a SparseArray. So if ids 7 and 3 are queued,
                // task 3 starts first: tasks run in ascending id order, not arrival order.
                installTasks.get(installTasks.keyAt(0)).bindInstaller();
                InstallingService.running = true;
            }
        }
    }

    /**
     * Reports arg2 as the reason and the obj text as the detail under code 9, then unbinds and
     * forgets the task. An unknown id only stops UninstallUninstalling.
     */
    private void handleDeleteFailure(Message msg) {
        int id = msg.arg1;
        DeleteInfo info = deleteTasks.get(id);
        if (info != null) {
            notifyFailure(false, id, msg.arg2, (String) msg.obj);
            info.unbindDeleteService();
            deleteTasks.remove(id);
        } else {
            stopUninstallService();
        }
    }

    /**
     * Sends code 3 with reason and detail, deletes the cached copy, and drops and unbinds the
     * task. InstallingService is stopped whether or not the id was known, and then the next queued
     * task is bound.
     */
    private void handleInstallFailure(Message msg) {
        int id = msg.arg1;
        InstallInfo info = installTasks.get(id);
        if (info != null) {
            int reason = msg.arg2;
            String msgDetail = (String) msg.obj;
            String name = info.apkUri.getPath();
            sendFailureWithFile(true, info.apkInfoId, reason, msgDetail, name);
            installTasks.remove(id);
            info.unbindInstallService();
        }

        stopInstallService();

        if (installTasks.size() > 0) {
            synchronized (InstallingService.class) {
                while (InstallingService.running) {
                    try {
                        InstallingService.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            installTasks.get(installTasks.keyAt(0)).bindInstaller();
            InstallingService.running = true;
        }
    }

    private void handleDeleteSuccess(Message msg) {
        Log.d(TAG, "delete success!!!!!!!");
        int id = msg.arg1;
        DeleteInfo info = deleteTasks.get(id);
        if (info != null) {
            notifySuccess(false, id);
            info.unbindDeleteService();
            deleteTasks.remove(id);
        } else {
            Log.d(TAG, id + "  != !!!!");
            stopUninstallService();
        }
    }

    /**
     * Sends code 2 and deletes the cached copy before dropping and unbinding the task. The stop
     * and queue advance follow handleInstallFailure.
     */
    private void handleInstallSuccess(Message msg) {
        int id = msg.arg1;
        InstallInfo finished = installTasks.get(id);
        if (finished != null) {
            String name = finished.apkUri.getPath();
            sendResultWithFile(true, finished.apkInfoId, name);
            installTasks.remove(id);
            finished.unbindInstallService();
        }

        stopInstallService();

        if (installTasks.size() > 0) {
            synchronized (InstallingService.class) {
                while (InstallingService.running) {
                    try {
                        Log.d(TAG, "InstallingService.class is running");
                        InstallingService.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            installTasks.get(installTasks.keyAt(0)).bindInstaller();
            InstallingService.running = true;
        }
    }

    /**
     * Handles code 4. A known task is reported removed, its cached copy is deleted and the task is
     * dropped. Only a bound task (state 1) also unbinds, stops InstallingService and advances the
     * queue. An unknown id still sends code 4 via notifyCancelled.
     */
    private void handleInstallAborted(Message msg) {
        int id = msg.arg1;
        Log.d(TAG, "info.id: " +id);
        InstallInfo info = installTasks.get(id);
        if (info != null) {
            String name = info.apkUri.getPath();
            notifyRemoved(info.apkInfoId, name);
            installTasks.remove(id);
            if (info.installState == 1) {
                info.unbindInstallService();
                stopInstallService();

                if (installTasks.size() > 0) {
                    synchronized (InstallingService.class) {
                        while (InstallingService.running) {
                            try {
                                InstallingService.class.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    installTasks.get(installTasks.keyAt(0)).bindInstaller();
                    InstallingService.running = true;
                }
            }
        } else {
            notifyCancelled(id);
        }
    }

    /**
     * Throws below API 17. The packageuri data key holds a bare package name: com.example.app
     * becomes package:com.example.app, and its scheme-specific part yields com.example.app back. A
     * null lookup for the current user is reported as reason 6, and a RemoteException as reason 3,
     * both under code 9. Neither case queues a task.
     */
    @SuppressLint("NewApi")
    private void handleDeleteRequest(Message msg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            throw new IllegalStateException("version is wrong");
        }
        int id = msg.arg1;
        Log.d(TAG, "id: " + id);
        String packageName = msg.getData().getString("packageuri");
        Uri packageUri = Uri.fromParts("package", packageName, null);
        String appPackageName = packageUri.getEncodedSchemeSpecificPart();
        IPackageManager pmService = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        DeleteInfo deleteInfo = new DeleteInfo(id, packageUri, getApplicationContext());
        PackageDetails pd = deleteInfo.details;
        pd.allUsers = false;
        pd.user = Process.myUserHandle();
        try {
            pd.applicationInfo = pmService.getApplicationInfo(appPackageName, PackageManager.GET_UNINSTALLED_PACKAGES,
                    pd.user.getIdentifier());
            if (pd.applicationInfo == null) {
                notifyFailure(false, deleteInfo.apkInfoId, 6,
                        "the apk being deleted does not exist");
                return;
            }
        } catch (RemoteException e) {
            //version is ok but service is dead
            Log.d(TAG, "Unable to get packageName. Package manager is dead?");
            notifyFailure(false, deleteInfo.apkInfoId, 3,
                    "Unable to get packageName. Package manager is dead?");
            return;
        }
        String activityName = packageUri.getFragment();
        if (activityName != null) {
            try {
                pd.activityInfo = pmService.getActivityInfo(new ComponentName(appPackageName, activityName), 0,
                        pd.user.getIdentifier());
            } catch (RemoteException e) {
                //version is ok but service is dead
                Log.d(TAG, "Unable to get className. Package manager is dead?");
                notifyFailure(false, deleteInfo.apkInfoId, 3,
                        "Unable to get packageName. Package manager is dead?");
                return;
            }
        }
        // The task is stored before binding, so outcome messages carrying this id find it.
        deleteTasks.put(id, deleteInfo);
        deleteInfo.startDelete();
    }

    /**
     * arg1 is the task id, and the packageuri data key holds the source path. A new id has its apk
     * copied into the cache directory under a random UUID with its dashes removed, giving 32 hex
     * characters. The copy is then parsed, and a parse failure deletes it and reports reason 1
     * under code 3. A repeated id reuses the queued task.
     */
    private void handleInstallRequest(Message msg) {
        int id = msg.arg1;
        InstallInfo info = installTasks.get(id, null);

        if (info == null) {
            String sourcePath = msg.getData().getString("packageuri");
            String tempDir = getStorageDir();
            if(tempDir == null) {
                notifyFailure(true, id, 15, "something is worong when the the apk is being installed");
                return;
            }
            File file = new File(tempDir, UUID.randomUUID().toString().replace("-",""));
            String targetpath = file.getAbsolutePath();
            // Failing to find a storage dir or to copy reports reason 15 under code 3 and queues
            // nothing.
            if(FileCopier.copyFile(sourcePath, targetpath) == false) {
                notifyFailure(true, id, 15, "something is worong when the the apk is being installed");
                return;
            }
            info = new InstallInfo(id, Uri.fromFile(new File(targetpath)), getApplicationContext());
            PackageParser.Package parsed = ApkParser.parseApk(new File(info.apkUri.getPath()));
            if (parsed == null) {
                String name = info.apkUri.getPath();
                Log.d(TAG, "Parse error when parsing manifest. Discontinuing installation");
                sendFailureWithFile(true, id, 1, "Parse error when parsing manifest. Discontinuing installation", name);
                return;
            }
            info.packageInfo = PackageParser.generatePackageInfo(parsed, null, PackageManager.GET_PERMISSIONS,
                    0, 0, null, FrameworkPackageUserState.DEFAULT);
            info.manifestDigest = parsed.mSigningDetails;
            // Stored under apkInfoId, which equals id here, so later messages carrying the same
            // arg1 find the task.
            installTasks.put(info.apkInfoId, info);
        }

        // Binds only when no install is running. Otherwise the task waits in installTasks until a
        // success, failure or abort handler picks it with keyAt(0).
        if (InstallingService.running == false) {
            // 如果InstallingService处于非运行状态，直接启动
            info.bindInstaller();
            InstallingService.running = true;
        }
        // 如果InstallingService已经在运行，等待运行的InstallingService运行完成
    }

    /**
     * 停止安装服务 <br/>
     */
    private void stopInstallService() {
        stopService(new Intent(getApplicationContext(), InstallingService.class));
    }

    private void stopUninstallService() {
        stopService(new Intent(getApplicationContext(), UninstallUninstalling.class));
    }

    private void notifySuccess(boolean isInstall, int apkInfoId) {
        sendResultWithFile(isInstall, apkInfoId, null);
    }

    /**
     * Sends code 2 for installs or 8 for uninstalls, with the id in arg1 and -1 in arg2. When a
     * path is given, that file is deleted first.
     */
    private void sendResultWithFile(boolean isInstall, int apkInfoId, String name) {
        Message message = Message.obtain(null,
                (isInstall ? 2 : 8),
                apkInfoId, -1);
        if(name != null) {
            File file = new File(name);
            file.delete();
        }
        sendToClient(message);
    }

    private void notifyCancelled(int apkInfoId) {
        notifyRemoved(apkInfoId, null);
    }

    private void notifyRemoved(int id, String name) {
        Message message = Message.obtain(null, 4, id, -1);
        if(name != null) {
            File file = new File(name);
            file.delete();
        }
        sendToClient(message);
    }

    private void notifyFailure(boolean isInstall, int apkInfoId, int reason, String msgDetail) {
        sendFailureWithFile(isInstall, apkInfoId, reason, msgDetail, null);
    }

    /**
     * Sends code 3 or 9 with the reason in arg2. The detail text goes in the data bundle under
     * failure_message, while incoming failure messages carry their detail in obj.
     */
    private void sendFailureWithFile(boolean isInstall, int apkInfoId, int reason, String msgDetail, String name) {
        Message message = Message.obtain(null,
                (isInstall ? 3 : 9), apkInfoId, reason);
        Bundle data = new Bundle();
        data.putString("failure_message", msgDetail);
        message.setData(data);
        if(name != null) {
            File file = new File(name);
            file.delete();
        }
        sendToClient(message);
    }

    /**
     * Sends code 5 straight to the client from the calling thread, without going through the
     * handler.
     */
    void requestProgress(int apkInfoId, int progress) {
        Message message = Message.obtain(null, 5, apkInfoId, progress);
        sendToClient(message);
    }

    /** Sends to the registered client, if one is registered: onUnbind clears it on another thread. */
    private void sendToClient(Message message) {
        // Reading the field once keeps the null check and the send on the same value. A
        // RemoteException is printed and the message is dropped.
        Messenger client = clientMessenger;
        try {
            if (client != null) {
                client.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The post methods queue codes 4, 2, 3, 9 and 8 on the handler, so their handlers run on its
     * thread. They need the handler created in onCreate.
     */
    void postRemove(int id) {
        handler.obtainMessage(4, id, -1).sendToTarget();
    }

    void postSuccess(int id) {
        handler.obtainMessage(2, id, -1).sendToTarget();
    }

    void postFailure(int id, int status, String msg) {
        handler.obtainMessage(3, id, status, msg).sendToTarget();
    }

    void postDeleteFailure(int id, int status, String msg) {
        handler.obtainMessage(9, id, status, msg).sendToTarget();
    }

    void postDeleteSuccess(int id) {
        Log.d(TAG, "ApkInfoId: " + id);
        handler.obtainMessage(8, id, -1).sendToTarget();
    }

    /**
     * Set in onCreate and cleared in onDestroy, so package code can reach the running service.
     */
    static ApkManagerService instance;

    private String getStorageDir() {
        return getCacheDir().getAbsolutePath();
    }
    /**
     * 声明周期，服务创建时调用 <br/>
     */
    @Override
    public void onCreate() {
        // Connects the worker looper to callback. The Messenger returned by onBind and the post
        // methods both feed this one thread, which handles their messages serially.
        super.onCreate();
        handlerThread = new HandlerThread(TAG + "-HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(),callback);
        messenger = new Messenger(handler);
        instance = this;
    }

    /**
     * 生命周期，服务解绑时调用 <br/>
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Stops InstallingService immediately. The cleanup is posted so that installTasks is
        // unbound and cleared on its own thread, after messages already queued. Only state-1 tasks
        // hold a binding to undo. The client is dropped at once, so results from those queued
        // messages are not delivered.
        stopInstallService();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < installTasks.size(); i++) {
                    if (installTasks.valueAt(i).installState == 1) {
                        installTasks.valueAt(i).unbindInstallService();
                    }
                }
                installTasks.clear();
            }
        });
        clientMessenger = null;
        Log.d(TAG, "ApkManagerService is unbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Quitting the HandlerThread discards any pending messages. System.exit(0) then ends the
        // whole process.
        super.onDestroy();
        handlerThread.quit();
        instance = null;
        System.exit(0);
    }

    /**
     * 记录客户端的Messenger，并返回服务端Messenger的Binder <br/>
     */
	@Override
	public IBinder onBind(Intent intent) {
		// A bind without a messenger bundle gets no binder. Otherwise the client is read from
		// client_binder, as a parcelled Messenger before API 18 or as a raw IBinder wrapped in a
		// Messenger from API 18. It is adopted only if no client is set. The bind returns this
		// service's Messenger binder.
		Bundle args = intent.getBundleExtra("messenger");
		if (args == null) {
			return null;
		} else {
			synchronized (this) {
				if (clientMessenger == null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						clientMessenger = (Messenger) args.getParcelable("client_binder");
						Log.d(TAG, "bind to client parcelable");
					} else {
						clientMessenger = new Messenger(args.getBinder("client_binder"));
						Log.d(TAG, "bind to client");
					}
				}
			}
			// 得到服务端的Messenger，返回给客户端使用
			return messenger.getBinder();
		}
	}
}
