package com.baidu.apkmanager;

import android.content.pm.PackageParser;
import android.util.DisplayMetrics;

import java.io.File;

class ApkParser {
    /**
     * Returns null when parsing fails or the manifest digest cannot be collected.
     */
    public static PackageParser.Package parseApk(File apkFile) {
        String apkPath = apkFile.getAbsolutePath();
        PackageParser apkParser = new PackageParser(apkPath);
        DisplayMetrics metrics = new DisplayMetrics();
        // Parsing uses default display metrics, not the device's.
        metrics.setToDefaults();
        PackageParser.Package pkg = apkParser.parsePackage(apkFile, apkPath, metrics, 0);
        if (pkg == null || !apkParser.collectManifestDigest(pkg)) {
            return null;
        }
        return pkg;
    }
}
