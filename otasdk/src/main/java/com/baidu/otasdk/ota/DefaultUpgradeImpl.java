/*
 * Installs or uninstalls packages for one product, and pairs each call with a listener handed over
 * through setListener. The listener taken by installPackage or unInstallPackage is stored under
 * the package id, so installApp and uninstallApp can look it up through getListener. A package id
 * of com.android.system goes to RecoverySystem. Any other id goes to InstallEventHandler, and the
 * call returns UPGRADE_PENDING. An empty return means the system install call returned without
 * error; any other text is a failure message or the pending marker.
 */
package com.baidu.otasdk.ota;

import android.content.Context;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.otasdk.plugin.InstallEventHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DefaultUpgradeImpl implements IUpgradeInterface {
    protected final WeakReference<Context> context;
    private final String productId;
    /**
     * Capacity one: each install or uninstall call blocks in take() until setListener supplies a
     * listener, and a second setListener before that take blocks in put().
     */
    private BlockingQueue<IUpgradeListener> listeners = new LinkedBlockingQueue<>(1);
    private Map<String, IUpgradeListener> listenerMap = new ConcurrentHashMap<>();

    public DefaultUpgradeImpl(Context context, String productId) {
        this.context = new WeakReference<>(context);
        this.productId = productId;
    }

    @Override
    public String installPackage(String packageId, String pathName, boolean upgrade) {
        IUpgradeListener listener = null;
        try {
            listener = listeners.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is stored before the file check, so a listener is registered even when the method
        // returns early for a missing file; a later call with the same id replaces it.
        listenerMap.put(packageId, listener);
        File packageFile = new File(pathName);
        if (!packageFile.exists()) {
            return "package file is not exist";
        }
        String stage = install(packageId, packageFile, upgrade);
        if (TextUtils.isEmpty(stage)) {
            return "";
        } else {
            // A failure message deletes the package, but UPGRADE_PENDING keeps it; subclasses can
            // override failDelPackage to keep failed packages too.
            if (failDelPackage() && !TextUtils.isEmpty(stage) && !Constants.UPGRADE_PENDING.equals(stage)) {
                packageFile.delete();
            }
        }
        return stage;
    }

    @Override
    public String unInstallPackage(String packageId, boolean b) {
        IUpgradeListener listener = null;
        try {
            listener = listeners.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        listenerMap.put(packageId, listener);
        uninstallApp(packageId, b);
        return Constants.UPGRADE_PENDING;
    }

    @Override
    public void setListener(IUpgradeListener listener) {
        try {
            listeners.put(listener);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String install(String packageId, File file, boolean upgrade) {
        // The match ignores case, so "COM.ANDROID.SYSTEM" also takes the recovery path.
        if ("com.android.system".compareToIgnoreCase(packageId) == 0) {
            return installSystem(packageId, file, upgrade);
        } else {
            installApp(packageId, file, upgrade);
            return Constants.UPGRADE_PENDING;
        }
    }

    protected String installSystem(String packageId, File file, boolean upgrade) {
        try {
            // The platform call asks the device to reboot into recovery to apply the file; an
            // IOException becomes the returned failure text.
            RecoverySystem.installPackage(context.get(), file);
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "installPackage fail:" + e.toString();
        }
    }

    protected void installApp(String packageId, File file, boolean upgrade) {
        // Uses the listener stored by installPackage for this id, or null if none was stored.
        IUpgradeListener listener = getListener(packageId);
        InstallEventHandler handler = new InstallEventHandler(productId, packageId, listener);
        handler.notifySuccess(file.getAbsolutePath());
    }

    protected void uninstallApp(String packageId, boolean b) {
        IUpgradeListener listener = getListener(packageId);
        InstallEventHandler handler = new InstallEventHandler(productId, packageId, listener);
        handler.reportProgress();
    }

    protected boolean failDelPackage() {
        return true;
    }

    /**
     * Returns null when no call has stored a listener for this package id.
     */
    protected IUpgradeListener getListener(String packageId) {
        return listenerMap.get(packageId);
    }
}
