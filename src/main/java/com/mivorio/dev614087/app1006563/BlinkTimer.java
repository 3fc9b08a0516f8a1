/*
 * Repeats a task on the main looper every 500 ms. start() posts this runnable once, and run()
 * performs the task and then posts itself again, so the chain lasts until stop() removes the
 * pending post.
 */
package com.mivorio.dev614087.app1006563;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer implements Runnable {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Guards start(), so a second call does not begin a second chain of posts running alongside
     * the first.
     */
    private boolean running;

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while already running.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL);
    }
}
