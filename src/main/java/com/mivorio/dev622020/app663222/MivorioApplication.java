/*
 * Prepares shared state when the process starts. It installs MultiDex first, then stores the
 * application context and resources in static fields for the static getters. It also reads the
 * app's singleton holders so they are created at startup.
 */
package com.mivorio.dev622020.app663222;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    private RefWatcher refWatcher;

    static Context getAppContext() {
        return appContext;
    }

    static Resources getAppResources() {
        return resources;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // Leak detection is switched off by using the disabled watcher.
        refWatcher = RefWatcher.DISABLED;

        // Until this point has run, both static getters return null.
        resources = getResources();
        appContext = getApplicationContext();

        // Reading the shared instances makes sure they are created at startup
        AppManager manager = AppManager.Holder.INSTANCE;
        AppSetup.init();
        AppRegistry registry = AppRegistry.Holder.INSTANCE;
	}
}
