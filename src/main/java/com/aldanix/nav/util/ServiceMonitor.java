/*
 * Keeps KeepAliveService alive: startMonitoring schedules checkTask on the main handler once per
 * process. Each run restarts the service when it is not running and WindowUtil.canUseNavWindow
 * allows it, then schedules itself again, so one check runs every interval for the life of the
 * process.
 */
package com.aldanix.nav.util;

import android.content.Context;

import com.aldanix.nav.service.KeepAliveService;

import app.guide.WindowUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.ThreadUtils;

/**
 * Watches KeepAliveService: isServiceRunning answers whether it runs in this process, and the
 * monitor started by startMonitoring restarts it when it has stopped while the nav window may
 * still be used (logged in, permissions granted).
 */
public final class ServiceMonitor {

    /**
     * 60 × 1000 = 60000 ms, used both as the delay before the first check and as the gap between
     * later ones.
     */
    public static final long CHECK_INTERVAL_MS = 60 * 1000L;

    public static boolean monitoring = false;

    public static final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            Context context = AppContext.getContext();
            if (context != null && !isServiceRunning(context) && WindowUtil.canUseNavWindow()) {
                AppLog.logWarn("ServiceMonitor", "KeepAliveService not running, restart");
                KeepAliveService.start(context);
            }
            // Rescheduled whatever the check found, even with no context, so once started the loop
            // never stops.
            ThreadUtils.getMainHandler().postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    /**
     * KeepAliveService is created and has taken its start command.
     */
    public static boolean isServiceRunning(Context context) {
        KeepAliveService service = KeepAliveService.getInstance();
        return service != null && service.isServiceRunning();
    }

    /**
     * Starts the periodic check once per process.
     */
    public static synchronized void startMonitoring() {
        if (monitoring) {
            return;
        }
        monitoring = true;
        ThreadUtils.getMainHandler().postDelayed(checkTask, CHECK_INTERVAL_MS);
    }
}
