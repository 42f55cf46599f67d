/*
 * Looks up the app's own package info by its package name and returns its versionName, giving an
 * empty string when the name is unknown or the field is unset.
 */
package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

    /** The package's versionName, "" if not found. */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
