package com.baidu.commonlib.interfaces;

/**
 * Installs and uninstalls packages; returns a stage text ("" for success).
 */
public interface IUpgradeInterface {
    String installPackage(String packageId, String pathName, boolean upgrade);

    String unInstallPackage(String packageId, boolean b);

    void setListener(IUpgradeListener listener);
}
