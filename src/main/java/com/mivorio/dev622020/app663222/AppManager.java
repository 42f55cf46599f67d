package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app-wide manager, created once at start-up from the application's static context and
 * resources (set by MivorioApplication before this is first read).
 */
public class AppManager {
    final Context appContext = MivorioApplication.getAppContext();
    final Resources resources = MivorioApplication.getAppResources();

    /**
     * The instance is built on first access to INSTANCE, so the static context and resources must
     * already be set.
     */
    static class Holder {
        static final AppManager INSTANCE = new AppManager();
    }
}
