package com.baidu.commonlib.interfaces;

/**
 * Hears how a pending install or uninstall goes on.
 */
public interface IUpgradeListener {
    void onProgress(String productId, String packageId);

    void onSuccess(String productId, String packageId, String path);
}
