package com.mivorio.dev622020.app663222;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities listed in R.array.activity_000_classes (names relative to the package).
 */
public class ActivityNames {

    /** The label of the activity at index, or the app name when the index is out of range. */
    public static String getTitle(Context context, int index) {
        // Names in the array are relative to the package, so each is prefixed with the package
        // name and a dot before the activity is looked up.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return context.getString(R.string.app_name);
        }
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A name with no matching activity falls back to the app name, the same as an
            // out-of-range index.
            return context.getString(R.string.app_name);
        }
    }
}
