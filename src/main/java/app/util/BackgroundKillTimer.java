/*
 * Keeps a persisted "app_be_killed" flag. Starting the countdown writes true at once, and the flag
 * is cleared to false only if the 500 ms countdown finishes while the process is still alive. The
 * constructor reads the stored value, defaulting to true, so a run that never reached onFinish is
 * still seen as true. timerStarted blocks restarts while a countdown is pending and is cleared in
 * onFinish. The single instance is obtained through Companion.obtainInstance.
 */
package app.util;

import android.os.CountDownTimer;

public final class BackgroundKillTimer {

    public static BackgroundKillTimer instance;
    public static final Companion Companion = new Companion();

    public boolean appBeKilled;
    public boolean timerStarted;

    public CountDownTimer countDownTimer;

    public BackgroundKillTimer() {
        appBeKilled = SpHelper.getBoolean("app", "app_be_killed", true);
    }

    public boolean getAppBeKilled() {
        return appBeKilled;
    }

    public void setAppBeKilled(boolean appBeKilled) {
        this.appBeKilled = appBeKilled;
    }

    public void startCountdown() {
        if (timerStarted) {
            return;
        }

        // Written before the timer exists so the stored flag is already true if the process dies
        // during the countdown.
        appBeKilled = true;
        SpHelper.putBoolean("app", "app_be_killed", true);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;

        // Total and interval are both 500 ms; the logged tick value l / 1000 is 0 for any
        // remaining time under a second.
        countDownTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {
                AppLog.logError("--leihao-", "background-kill-countdown tick " + (l / 1000));
                appBeKilled = true;
                SpHelper.putBoolean("app", "app_be_killed", true);
            }

            @Override
            public void onFinish() {
                AppLog.logError("--leihao-", "background-kill-countdown finsh - 没有杀后台");
                appBeKilled = false;
                SpHelper.putBoolean("app", "app_be_killed", false);
                timerStarted = false;
            }
        };

        timerStarted = true;
        countDownTimer.start();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Creates the instance lazily on first use and stores it through setInstance; later calls
         * return the same object.
         */
        public final BackgroundKillTimer obtainInstance() {
            if (BackgroundKillTimer.getInstance() == null) {
                BackgroundKillTimer.setInstance(new BackgroundKillTimer());
            }
            return BackgroundKillTimer.getInstance();
        }
    }

    public static final BackgroundKillTimer getInstance() {
        return instance;
    }

    public static final void setInstance(BackgroundKillTimer instance) {
        BackgroundKillTimer.instance = instance;
    }

    public static final void setTimerStarted(BackgroundKillTimer instance, boolean timerStarted) {
        instance.timerStarted = timerStarted;
    }
}
