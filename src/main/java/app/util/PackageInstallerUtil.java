/*
 * Decides whether the device can install packages, trying three checks in turn and stopping at the
 * first that succeeds. hasInstaller looks for the package installer app, falls back to
 * hasPackageInstallerSessions, and finally checks that the app's settings details screen resolves.
 * An analytics event with a hasInstaller flag is sent on the first two success paths and on the
 * failure path.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;

public class PackageInstallerUtil {

    /**
     * Returns false only when the installer app is missing, no PackageInstaller is available, and
     * the app details settings screen cannot be resolved.
     */
    public static boolean hasInstaller(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Throws when the package is absent, which is what routes control into the fallback
            // checks.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.android.packageinstaller", 0);
            HashMap<String, String> params = new HashMap<>();
            params.put("hasInstaller", "true");
            AnalyticsUtil.trackEventWithParams("permission_has_no_installer", params);
            AppLog.logDebug("MainActivity", "PackageInstaller found1: " + applicationInfo.packageName);
        } catch (Exception e) {
            if (hasPackageInstallerSessions(context)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("hasInstaller", "true");
                AnalyticsUtil.trackEventWithParams("permission_has_no_installer", params);
                AppLog.logDebug("MainActivity", "PackageInstaller found2 - true");
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("hasInstaller", "false");
                    AnalyticsUtil.trackEventWithParams("permission_has_no_installer", params);
                    AppLog.logDebug("MainActivity", "PackageInstaller not found");
                    return false;
                } else {
                    // Success through this third check is logged but sends no analytics event.
                    AppLog.logDebug("MainActivity", "PackageInstaller found3 - true");
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The session list is read only for logging; the result is true whenever the SDK is Lollipop
     * or newer and the PackageManager returns an installer.
     */
    public static boolean hasPackageInstallerSessions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            if (installer != null) {
                List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
                AppLog.logDebug("MainActivity", "PackageInstaller sessions: " + (sessions != null));
                return true;
            }
        }
        return false;
    }
}
