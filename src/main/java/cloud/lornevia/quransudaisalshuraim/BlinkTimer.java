package cloud.lornevia.quransudaisalshuraim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Re-posts itself after the task has run, so each 500 ms interval counts from the
                // end of the previous run, and ticking continues until stop().
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts ticking, restarting the interval if already running.
     */
    void start() {
        // Removing first keeps a second start() from adding a second chain of ticks alongside the
        // first.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
