/*
 * Two independent throttles. allowClickWithin keeps one app-wide timestamp, and
 * allowViewClickWithin keeps one per view. Both use elapsedRealtime, which wall-clock changes do
 * not move. A time is recorded only when a click is allowed, so refused clicks do not extend the
 * wait.
 */
package app.util;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drops repeated clicks: a click is allowed only when the previous allowed one (app-wide, or on
 * the same view) is at least the interval ago.
 */
public final class ClickThrottle {

    public static final long DEFAULT_INTERVAL_MS = 1000L;

    // 0 means no click yet; elapsedRealtime is never 0 once the system runs.
    public static long lastClickTime = 0L;
    /**
     * Weak keys let an entry go once its view is garbage-collected, so destroyed views are not
     * kept alive.
     */
    public static final Map<View, Long> lastViewClickTimes = new WeakHashMap<>();

    public static boolean allowClick() {
        return allowClickWithin(DEFAULT_INTERVAL_MS);
    }

    public static synchronized boolean allowClickWithin(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        // Example with 1000 ms: after a click allowed at 5000, a click at 5800 is refused (800 <
        // 1000) and one at 6000 is allowed.
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public static boolean allowViewClick(View view) {
        return allowViewClickWithin(view, DEFAULT_INTERVAL_MS);
    }

    public static synchronized boolean allowViewClickWithin(View view, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastViewClickTimes.get(view);
        // A view's first click is always allowed because it has no entry yet.
        if (last != null && now - last < intervalMs) {
            return false;
        }
        lastViewClickTimes.put(view, now);
        return true;
    }
}
