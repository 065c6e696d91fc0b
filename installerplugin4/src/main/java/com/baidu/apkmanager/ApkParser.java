/*
 * Parses an APK into the platform's package model and collects its certificates, returning null if
 * the parser rejects the file.
 */
package com.baidu.apkmanager;

import android.content.pm.PackageParser;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

class ApkParser {
    public static PackageParser.Package parseApk(File apkFile) {
        String apkPath = apkFile.getAbsolutePath();
        PackageParser apkParser = new PackageParser();
        DisplayMetrics metrics = new DisplayMetrics();
        // Default metrics give the parser a display configuration before parsing starts.
        metrics.setToDefaults();
        apkParser.setDisplayMetrics(metrics);
        PackageParser.Package pkg;
        try {
            pkg = apkParser.parsePackage(apkFile, 0);
            PackageParser.collectCertificates(pkg, false);
        } catch (PackageParser.PackageParserException e) {
            Log.d("ApkParser", "cannot parse " + apkPath, e);
            return null;
        }
        return pkg;
    }
}
