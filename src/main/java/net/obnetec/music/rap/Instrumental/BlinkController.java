package net.obnetec.music.rap.Instrumental;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle now and then every half second on the main thread until stopped.
 */
public final class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    public BlinkController(final Runnable toggle) {
        // Each tick reschedules itself after the toggle, so the toggle repeats every 500 ms until
        // stop() removes the pending post.
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a repeated start() from running two tick chains. The first tick
        // runs on the caller's thread; later ticks run on the main thread.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
