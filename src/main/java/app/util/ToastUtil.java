/*
 * Shows short toasts from any thread by posting to the main thread, where the one toast kept in
 * lastToast is cancelled before the next is built. It also gives today's date as text and answers
 * tip-timing questions from millisecond stamps saved as strings: parseStamp turns a stamp into a
 * number, with 0 for anything unreadable, and isWithinTipPeriod checks that number against the
 * seven-day window.
 */
package app.util;

import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Short toasts shown on the main thread, plus the date helpers for the tips that are hidden for a
 * while once stamped.
 */
public class ToastUtil {

    /**
     * A stamped tip counts as recent for 7 days.
     */
    public static final long TIP_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;

    // Only the last toast is kept, so a new message replaces the one still on screen.
    public static Toast lastToast;

    /**
     * Empty messages are dropped. Callable from any thread.
     */
    public static void showToast(final String msg) {
        // The context is checked here and read again on the main thread when the toast is built.
        if (TextUtils.isEmpty(msg) || AppContext.getContext() == null) {
            return;
        }
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                // In this class lastToast is only read and written inside this posted runnable, so
                // all of that access happens on the main thread.
                if (lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT);
                lastToast.show();
            }
        });
    }

    public static void showToast(int resId) {
        if (AppContext.getContext() == null) {
            return;
        }
        showToast(AppContext.getContext().getString(resId));
    }

    /**
     * 当天日期，如 2024-05-01
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * True while the tip stamped at showTimeMillis (a millisecond string) is less than
     * TIP_PERIOD_MS old; an unreadable stamp shows the tip.
     */
    public static boolean shouldShowTip(String showTimeMillis) {
        long stamp = parseStamp(showTimeMillis);
        // A missing, unreadable, zero or negative stamp counts as never stamped. Example: a stamp
        // 3 days old gives an age of 259,200,000 ms, under the period, so true; 8 days old gives
        // false.
        return stamp <= 0 || isWithinTipPeriod(stamp);
    }

    /**
     * True while the tip closed at hideTimeMillis is less than TIP_PERIOD_MS ago, so it stays
     * hidden; an unreadable stamp does not hide it.
     */
    public static boolean shouldHideTip(String hideTimeMillis) {
        long stamp = parseStamp(hideTimeMillis);
        // A stamp that parses to 0 or less never hides the tip, the opposite default to
        // shouldShowTip.
        return stamp > 0 && isWithinTipPeriod(stamp);
    }

    public static boolean isWithinTipPeriod(long stamp) {
        long age = System.currentTimeMillis() - stamp;
        // A stamp ahead of the current clock gives a negative age and counts as outside the
        // period.
        return age >= 0 && age < TIP_PERIOD_MS;
    }

    public static long parseStamp(String millis) {
        try {
            // Surrounding spaces are trimmed; a null string or non-numeric text throws inside the
            // try and gives 0.
            return Long.parseLong(millis.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
