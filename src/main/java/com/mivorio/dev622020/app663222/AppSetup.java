package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Start-up step run by MivorioApplication.onCreate.
 */
public class AppSetup {

    /**
     * Nothing in the app needs setting up beyond the static context and resources that
     * MivorioApplication sets before calling this, so there is no further work.
     */
    static void init() {
    }

    /**
     * The settings that ship with the app: the application's manifest meta-data, null when none.
     */
    static Bundle getMetaData(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled; without it the bundle is null.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is reported the same way as having no meta-data.
            return null;
        }
    }
}
