/*
 * Checks and requests permissions. hasPermissions and isEnabled read the current grants through
 * the Application context, and getUriForFile builds FileProvider Uris. requestPermissions runs an
 * XXPermissions request. The static PermissionCallback.pending holds the callback of the latest
 * request, and a result is delivered only if pending still points to that callback, after which
 * pending is cleared. When PermissionFallback is marked, the request is answered at once as
 * denied, with doNotAskAgain false.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.util.AppContext;
import app.util.AppLog;

/**
 * Permission checks and requests for the app's features. Requests go through XXPermissions with
 * PermissionUtil as interceptor (denial handling, settings-page dialog).
 */
public final class PermissionUtilEx {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** The floating window: needs the overlay permission. */
    public static final String FLOAT_WINDOW = "float_window";
    /** Tunnel detection from GNSS status: needs location permission. */
    public static final String TUNNEL_DETECTION = "tunnel_detection";

    public static final String FILE_PROVIDER_AUTHORITY = "com.mojoxing.light.fileprovider";

    /**
     * True only when every permission is granted.
     */
    public static boolean hasPermissions(String[] permissions) {
        Context context = AppContext.getContext();
        // A missing context or array gives false, while an empty array gives true because no
        // permission is missing.
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the permission the feature needs is granted.
     */
    public static boolean isEnabled(String feature) {
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        // A null feature makes the switch throw NullPointerException; unknown features give false.
        switch (feature) {
            case FLOAT_WINDOW:
                return Settings.canDrawOverlays(context);
            case TUNNEL_DETECTION:
                return hasPermissions(LOCATION_PERMISSIONS);
            default:
                return false;
        }
    }

    /**
     * content:// Uri of a file shared through the app's FileProvider (e.g. the APK to install).
     */
    public static Uri getUriForFile(File file) {
        // The authority must match a provider declared for the app, otherwise FileProvider throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(AppContext.getContext(), FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * The result reaches the callback only while it is the pending request, i.e. neither a newer
     * request nor cancelPending() has replaced it.
     */
    public static void requestPermissions(Activity activity, String[] permissions, final PermissionCallback callback) {
        // Set before the fallback check, so a fallback request also displaces any older pending
        // one.
        PermissionCallback.pending = callback;
        if (PermissionFallback.isUnavailable()) {
            AppLog.logWarn("PermissionUtilEx", "requestPermissions() unavailable, denied: " + Arrays.toString(permissions));
            // Cleared before the immediate onDenied, so a request started from inside that
            // callback becomes the new pending one and is not wiped.
            PermissionCallback.pending = null;
            // permissions and callback must be non-null; Arrays.asList on a null array throws.
            callback.onDenied(PermissionFallback.normalizeDenied(Arrays.asList(permissions)), false);
            return;
        }
        XXPermissions.with(activity)
                .permission(permissions)
                .interceptor(new PermissionUtil())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> grantedList, boolean allGranted) {
                        // Results of a replaced or cancelled request are dropped. For example, if
                        // request A is followed by request B, A's result finds pending == B and is
                        // ignored.
                        if (PermissionCallback.pending != callback) {
                            return;
                        }
                        PermissionCallback.pending = null;
                        callback.onGranted(grantedList, allGranted);
                    }

                    @Override
                    public void onDenied(List<String> deniedList, boolean doNotAskAgain) {
                        if (PermissionCallback.pending != callback) {
                            return;
                        }
                        // Cleared before the callback runs, so a follow-up request made inside it
                        // stays pending.
                        PermissionCallback.pending = null;
                        callback.onDenied(deniedList, doNotAskAgain);
                    }
                });
    }

    /**
     * Base for callers: the two-argument onDenied forwards to the one-argument form, so a subclass
     * may override either.
     */
    public static class PermissionCallback implements OnPermissionCallback {

        /**
         * Static and unguarded; it names the single request whose result is still wanted.
         */
        public static PermissionCallback pending;

        /**
         * Drops the request in flight: its result will not reach its callback.
         */
        public static void cancelPending() {
            pending = null;
        }

        @Override
        public void onGranted(List<String> grantedList, boolean allGranted) {
        }

        @Override
        public void onDenied(List<String> deniedList, boolean doNotAskAgain) {
            onDenied(deniedList);
        }

        public void onDenied(List<String> deniedList) {
        }
    }
}
