/*
 * Turns GNSS status updates into tunnel enter and exit events: start registers a callback on the
 * main handler, countUsedInFix reduces each update to the number of satellites used in the fix,
 * and onUsedInFix advances a state machine built on hadFix and inTunnel. stop unregisters and
 * resets both flags, so after a restart a fresh good fix is needed before a tunnel can be
 * reported.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Watches the GNSS satellites (API 24+): losing every satellite used in the fix after a good fix
 * is taken as entering a tunnel; a good fix again ends it. Both are logged.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class TunnelDetector {

    /** Satellites used in fix for a fix to count as good. */
    public static final int MIN_FIX_SATELLITES = 4;

    public final Context context;
    public LocationManager locationManager;
    public GnssStatus.Callback callback;
    public boolean hadFix = false;
    public boolean inTunnel = false;

    public TunnelDetector(Context context) {
        // The application context is kept when there is one, so the detector does not hold on to
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Throws SecurityException without location permission.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // Already registered, so a second start does nothing.
        if (callback != null) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // callback stays null on this path, so a later start can try again.
        if (locationManager == null) {
            AppLog.logError("TunnelDetector", "no LocationManager");
            return;
        }
        GnssStatus.Callback cb = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                onUsedInFix(countUsedInFix(status));
            }
        };
        // callback is assigned only after registration returns; if registration throws, the next
        // start tries again.
        locationManager.registerGnssStatusCallback(cb, ThreadUtils.getMainHandler());
        callback = cb;
        AppLog.logDebug("TunnelDetector", "started");
    }

    public void stop() {
        if (locationManager != null && callback != null) {
            locationManager.unregisterGnssStatusCallback(callback);
        }
        callback = null;
        hadFix = false;
        inTunnel = false;
        AppLog.logDebug("TunnelDetector", "stopped");
    }

    public static int countUsedInFix(GnssStatus status) {
        int used = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                used++;
            }
        }
        return used;
    }

    /**
     * Example: counts 6, 5, 0 enter the tunnel at 0, a later 2 keeps it, and 4 ends it. Counts 1
     * to 3 change nothing, and 0 before any good fix is ignored.
     */
    public void onUsedInFix(int used) {
        if (used >= MIN_FIX_SATELLITES) {
            if (inTunnel) {
                inTunnel = false;
                AppLog.logInfo("TunnelDetector", "隧道结束, usedInFix=" + used);
            }
            hadFix = true;
        } else if (used == 0 && hadFix && !inTunnel) {
            inTunnel = true;
            AppLog.logInfo("TunnelDetector", "进入隧道, GNSS 信号全部丢失");
        }
    }
}
