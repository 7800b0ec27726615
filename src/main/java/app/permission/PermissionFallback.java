/*
 * Process-wide flag that, once set, makes PermissionUtilEx.requestPermissions skip the system
 * dialog and report denial at once; normalizeDenied cleans the list handed to the callback.
 */
package app.permission;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util.AppLog;

/**
 * Fallback when the system permission request cannot be launched on this device: once marked,
 * requests are answered as denied without trying again.
 */
public final class PermissionFallback {

    /**
     * volatile so a mark made on one thread is seen by requests on another; nothing in this class
     * clears it.
     */
    public static volatile boolean unavailable = false;

    public static void markUnavailable() {
        unavailable = true;
        AppLog.logWarn("PermissionFallback", "permission request unavailable on this device");
    }

    public static boolean isUnavailable() {
        return unavailable;
    }

    /**
     * The denied list reported to callbacks: a copy without null, empty or repeated entries.
     */
    public static List<String> normalizeDenied(List<String> denied) {
        List<String> result = new ArrayList<>();
        if (denied == null) {
            return result;
        }
        for (String permission : denied) {
            // Keeps the order of first appearance; for example, [A, null, "", A, B] becomes [A,
            // B].
            if (!TextUtils.isEmpty(permission) && !result.contains(permission)) {
                result.add(permission);
            }
        }
        return result;
    }
}
