/*
 * Shared string constants: the log tag used across the OTA classes, broadcast key names, install
 * stage names, and UPGRADE_PENDING.
 */
package com.baidu.otasdk.ota;

public class Constants {

    public static final String TAG = "saturn_ota";

    public final static String BROADCAST_KEY_PID = "ota_pid";
    public final static String BROADCAST_KEY_INFOS = "ota_info_list";
    public final static String BROADCAST_NEWVERSION = "ota_broadcast";
    public final static String BROADCAST_UPGRADE = "ota_upgrade_broadcast";
    public final static String BROADCAST_UPGRADE_DATA = "ota_upgrade_data";

    public final static String STAGE_VERIFY_PACKAGE = "verifypackage";
    public final static String STAGE_DECODE_PACKAGE = "decodepackage";
    public final static String STAGE_INSTALL_PACKAGE = "installpackage";
    public final static String CHANNEL = "channel";
    /**
     * DefaultUpgradeImpl returns this for every app install and uninstall, and it keeps the
     * package file on disk when returned.
     */
    public static final String UPGRADE_PENDING = "upgrade_pending";
}
