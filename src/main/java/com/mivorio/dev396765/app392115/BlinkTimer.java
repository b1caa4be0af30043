/*
 * Runs the given runnable on the main looper every 500 ms, starting one interval after start().
 * Each tick runs the runnable and then posts itself again, and stop() removes the pending tick.
 */
package com.mivorio.dev396765.app392115;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until stop().
 */
class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the runnable runs on the main thread whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    void start() {
        // Removing any pending tick first means calling start() twice keeps one chain of ticks,
        // not two.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
