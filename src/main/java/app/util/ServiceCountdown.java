/*
 * Runs a single three-second countdown that, when it ends, sends a status message to the
 * navigation window. startCountdown does nothing while a countdown is running, so repeated calls
 * within the window do not push the finish back. cancelCountdown stops the timer and clears the
 * running flag so a new countdown can start. The Companion lazily creates the shared instance.
 */
package app.util;

import android.os.CountDownTimer;

import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.location.GpsLocator;

public final class ServiceCountdown {
    public CountDownTimer countDownTimer;
    public boolean isRunning;

    public static ServiceCountdown instance;
    public static final Companion Companion = new Companion();


    public static final class Companion {
        public Companion() {

        }

        public final ServiceCountdown getInstance() {
            if (ServiceCountdown.getInstance() == null) {
                ServiceCountdown.setInstance(new ServiceCountdown());
            }

            return ServiceCountdown.getInstance();
        }

    }

    public static final ServiceCountdown getInstance() {
        return instance;
    }

    /**
     * Static setter for another instance's running flag.
     */
    public static final void setRunning(ServiceCountdown serviceCountdown, boolean running) {
        serviceCountdown.isRunning = running;
    }

    public static final void setInstance(ServiceCountdown serviceCountdown) {
        instance = serviceCountdown;
    }

    public final void cancelCountdown() {
        CountDownTimer countDownTimer = this.countDownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        this.countDownTimer = null;
        this.isRunning = false;
    }

    /**
     * Any leftover timer is cancelled before a new one is made, and isRunning is set before start
     * so a re-entrant call returns early.
     */
    public final void startCountdown() {
        if (this.isRunning) {
            return;
        }
        CountDownTimer countDownTimer = this.countDownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        this.countDownTimer = null;
        // Three seconds total with one-second ticks; the ticks do nothing, and only onFinish has
        // an effect.
        countDownTimer = new CountDownTimer(3000L,1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                AppLog.logError("--devtag-", "always_show_count_down_finish state::" + GuideWindow.getInstance().getState() + "-gps:" + GpsLocator.hasLocation());
                // Cleared before the message is sent, so the status update may start a fresh
                // countdown.
                isRunning = false;
                NavWindow.getInstance().handleStatusMessage(true, "服务中");
            }
        };
        this.countDownTimer = countDownTimer;
        isRunning = true;
        countDownTimer.start();
    }


}
