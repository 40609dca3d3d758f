package com.mivorio.dev681525.app832862;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start until stop, to blink a view.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
