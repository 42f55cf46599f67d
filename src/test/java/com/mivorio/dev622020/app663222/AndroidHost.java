package com.mivorio.dev622020.app663222;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part under Robolectric: one instance of each service, started services
 * handed their intents, AudioService and AudioCacheService bound for real, the loopers run, and a
 * duration for every media source.
 */
final class AndroidHost {
    static final int TRACK_MS = 1500;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AndroidHost() {
        // Every source reports TRACK_MS of length, so runFor(TRACK_MS) plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Background work of AsyncTasks runs when execute() is called; results still post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both services are bound up front so the app's bindService calls for these intents get
        // these binders.
        bind(new Intent("com.mivorio.dev622020.app663222.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        // One instance per class, made on first use, so binding and starting reach the same
        // service object.
        return (S) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    private void bind(Intent intent) {
        ComponentName component = intent.getComponent();
        bindIntents.add(intent);
        IBinder binder = service(serviceClass(component)).onBind(intent);
        // The binder is handed out only for an intent equal to this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until no service is left to start and every looper is idle. */
    void run() {
        // After 100 rounds it throws instead of looping forever when services keep starting each
        // other.
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records each bindService intent as started too; a bind starts nothing.
            if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                // Each start gets a new, increasing startId, as the platform gives.
                service(serviceClass(intent.getComponent())).onStartCommand(intent, 0, ++startId);
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /** Lets the given time pass on the main looper (for example a track's length), then runs the app. */
    void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    private static void idle() {
        Looper main = Looper.getMainLooper();
        shadowOf(main).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != main) {
                shadowOf(looper).idle();
            }
        }
        // Other loopers may have posted back to the main looper, so it is idled once more.
        shadowOf(main).idle();
    }
}
