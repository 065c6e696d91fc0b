package com.baidu.otasdk.plugin;

import com.baidu.commonlib.interfaces.IUpgradeListener;

/**
 * Tells the listener of one package's install or uninstall what happened. A null listener, left
 * by an interrupted wait, hears nothing.
 */
public class InstallEventHandler {
    private final String productId;
    private final String packageId;
    private final IUpgradeListener listener;

    public InstallEventHandler(String productId, String packageId, IUpgradeListener listener) {
        this.productId = productId;
        this.packageId = packageId;
        this.listener = listener;
    }

    public void notifySuccess(String path) {
        if (listener != null) {
            listener.onSuccess(productId, packageId, path);
        }
    }

    public void reportProgress() {
        if (listener != null) {
            listener.onProgress(productId, packageId);
        }
    }
}
