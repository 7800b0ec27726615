/*
 * Combines the overlay-window permission with the location permissions into a single yes-or-no
 * answer.
 */
package app.util;

import app.permission.PermissionUtilEx;
import app.guide.WindowUtil;

public final class PermissionChecker {
    
    public static final PermissionChecker INSTANCE = new PermissionChecker();

    /**
     * Both checks always run; an exception from the location check is logged and counted as not
     * granted, so the result is then false.
     */
    public final boolean hasPermissions() {
        boolean hasWindowPermission = WindowUtil.hasWindowPermission();
        boolean hasSystemPermission;
        try {
            hasSystemPermission = PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        } catch (Exception e) {
            AppLog.logError("PermissionUtil", "PermissionUtilEx.hasPermissions() Exception: " + e.getMessage(), e);
            hasSystemPermission = false;
        }
        return hasWindowPermission && hasSystemPermission;
    }

}
