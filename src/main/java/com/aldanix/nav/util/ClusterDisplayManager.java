/*
 * Process-wide record of the cluster display. A host activity calls updateDisplay with the display
 * id and size it sees, and release when it goes away. Both methods are synchronized, and the host
 * is held weakly so the record does not keep the activity alive.
 */
package com.aldanix.nav.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.lang.ref.WeakReference;

import app.util.AppLog;

/**
 * Keeps the activity hosting the cluster (secondary) display and that display's metrics, as the
 * host reports them.
 */
public final class ClusterDisplayManager {

    /**
     * Created eagerly when the class loads.
     */
    public static final ClusterDisplayManager INSTANCE = new ClusterDisplayManager();

    public WeakReference<Activity> host;
    /**
     * INVALID_DISPLAY together with zero sizes means no host has reported yet, or the host was
     * released.
     */
    public int displayId = Display.INVALID_DISPLAY;
    public int width;
    public int height;
    public int densityDpi;

    public final synchronized void updateDisplay(Activity activity, int displayId, int width, int height, int densityDpi) {
        this.host = new WeakReference<>(activity);
        this.displayId = displayId;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // The Display is looked up only to log its name; the stored metrics are the values passed
        // in.
        Display display = displayManager != null ? displayManager.getDisplay(displayId) : null;
        AppLog.logDebug("ClusterDisplayManager", "updateDisplay id=" + displayId
                + " name=" + (display != null ? display.getName() : "none")
                + " " + width + "x" + height + " dpi=" + densityDpi);
    }

    /**
     * Forgets the host if it is this activity.
     */
    public final synchronized void release(Activity activity) {
        // Example: host A is replaced by B, then A calls release(A); the host is B, so B's record
        // stays.
        if (host != null && host.get() == activity) {
            host = null;
            displayId = Display.INVALID_DISPLAY;
            width = 0;
            height = 0;
            densityDpi = 0;
            AppLog.logDebug("ClusterDisplayManager", "release");
        }
    }
}
