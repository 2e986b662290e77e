package com.cyleVan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a fixed interval until stopped, so a view can blink.
 * The toggle itself decides what changes on each tick.
 */
public class BlinkHelper
{
    /**
     * Time between two ticks in milliseconds.
     */
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean blinking;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!blinking)
                return;
            toggle.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable toggle)
    {
        this.toggle = toggle;
    }

    /**
     * Starts ticking. A call while already blinking restarts the interval instead of adding a
     * second tick.
     */
    public void startBlink()
    {
        handler.removeCallbacks(tick);
        blinking = true;
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    /**
     * Stops ticking. The view is left as the last tick set it; the caller restores it.
     */
    public void stopBlink()
    {
        blinking = false;
        handler.removeCallbacks(tick);
    }
}
