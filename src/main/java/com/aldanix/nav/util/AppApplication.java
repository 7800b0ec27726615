/*
 * Process entry point: onCreate sets the shared context, installs the crash handler and registers
 * itself for activity lifecycle callbacks. These keep activityCount (created minus destroyed),
 * foregroundCount (started minus stopped) and a weak link to the last resumed activity. initSdk
 * runs the consent-gated setup once per process and may be called repeatedly.
 */
package com.aldanix.nav.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import app.util.AppContext;
import app.util.AppLog;
import app.util.AudioUtil;
import app.util.CrashHandler;

/**
 * The Application: sets AppContext, installs the crash handler and keeps count of the live and
 * the started activities and of the top (last resumed) one.
 */
public class AppApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Set once initSdk has run in this process. */
    public static boolean sdkInitialized = false;

    /** Screen-state receivers registered (StartActivity). */
    public boolean ready = false;
    public int activityCount = 0;
    public int foregroundCount = 0;
    public WeakReference<Activity> topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the crash handler and everything after it can reach the context.
        AppContext.setContext(this);
        CrashHandler.getInstance().install();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Work that waits for the privacy consent, run once per process: the log files of earlier days
     * are uploaded or deleted and the prompt player is set up from the saved settings. The light
     * engine itself is started by LightController.startSdk.
     */
    public static synchronized void initSdk() {
        // Without consent it returns without setting the flag, so a call made after consent still
        // runs the setup.
        if (sdkInitialized || !AppContext.isPrivacyAgreed()) {
            return;
        }
        // The flag is set before the work and the method is synchronized, so concurrent or
        // repeated calls run the setup once.
        sdkInitialized = true;
        AppLog.logDebug("AppApplication", "initSdk()");
        AppLog.clearOldLogFiles();
        AudioUtil.applySettings();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public int getForegroundCount() {
        return foregroundCount;
    }

    /**
     * The last resumed activity while it is alive, else null.
     */
    public Activity getTopActivity() {
        return topActivity != null ? topActivity.get() : null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        foregroundCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Weak, so a finished activity can be collected even while it is still the top one.
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at 0 so an unmatched stop cannot push the count negative. Example: A started
        // (1), B started (2), A stopped (1), so the app is still in the foreground.
        if (foregroundCount > 0) {
            foregroundCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activityCount > 0) {
            activityCount--;
        }
        // Only destroying the top activity clears the link; destroying a background activity
        // leaves it in place.
        if (getTopActivity() == activity) {
            topActivity = null;
        }
    }
}
