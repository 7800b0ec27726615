/*
 * Lazily created singleton around a single Runnable slot; cancel removes that Runnable from the
 * main Handler's queue and empties the slot.
 */
package app.util;

/**
 * Holds at most one delayed main-thread task; cancel() drops it before it runs.
 */
public final class DebounceTimer {

    public static DebounceTimer instance;
    public static final Companion Companion = new Companion();

    /**
     * cancel removes only this exact Runnable instance from the main handler's queue.
     */
    public Runnable pending;

    public static final class Companion {
        public Companion() {
        }

        public final DebounceTimer getInstance() {
            // Created on first use and reused after that.
            if (DebounceTimer.instance == null) {
                DebounceTimer.instance = new DebounceTimer();
            }
            return DebounceTimer.instance;
        }
    }

    /**
     * Drops the pending task, if any, before it runs.
     */
    public final void cancel() {
        if (pending != null) {
            ThreadUtils.getMainHandler().removeCallbacks(pending);
            pending = null;
        }
    }
}
