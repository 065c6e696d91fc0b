/*
 * Parses one monolithic APK and collects its signing certificates, returning the parsed package,
 * or null when either step throws a PackageParserException.
 */
package com.baidu.apkmanager;

import android.content.pm.PackageParser;

import java.io.File;

class ApkParser {
    public static PackageParser.Package parseApk(File path) {
        PackageParser packageParser = new PackageParser();
        try {
            PackageParser.Package pkg = packageParser.parseMonolithicPackage(path, 0);
            PackageParser.collectCertificates(pkg, false);
            return pkg;
        } catch (PackageParser.PackageParserException e) {
            e.printStackTrace();
        }
        // Reached only after a parse or certificate failure, whose stack trace was printed.
        return null;

    }

}
