package com.evnotro.sebnemferahsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval ms on the main thread while running is set. The owner posts runnable
 * to start it, and clears running and removes the callbacks to stop it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public int interval = 500;
    public boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // re-post only while running, so clearing the flag ends the loop
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
