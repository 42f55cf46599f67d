package com.mivorio.dev622020.app663222;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is true. The owner
 * posts runnable and sets running itself; clearing running (or removing the callbacks) stops it.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    /**
     * Read at each reschedule, so a change takes effect from the next delay.
     */
    public int interval = 500;
    public boolean running;

    public Blinker(final Runnable task) {
        // Reschedules itself only after the task has run, so clearing running stops it after the
        // current run.
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
