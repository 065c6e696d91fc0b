package com.baidu.apkmanager;

import android.content.Context;
import android.content.pm.PackageParser;

import java.io.File;

class ApkParser2 {
	/**
	 * Returns the parsed package, or null when the apk cannot be parsed.
	 */
	static PackageParser.Package parsePackage(Context context, File packageFile) {
		return ApkParser.parseApk(packageFile);
	}
}
