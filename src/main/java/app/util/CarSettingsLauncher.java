/*
 * Both public methods build a Settings intent and pass it to launch. launch adds NEW_TASK when the
 * context is not an Activity and starts the page only if some activity resolves the intent;
 * otherwise it logs and shows a toast.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system pages where the user lets the app start on its own (the app's details page in
 * the car's settings) and keep running in the background (the battery optimisation list).
 */
public final class CarSettingsLauncher {

    public static void launchBrandSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: Uri selects this app's own details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        launch(context, intent);
    }

    public static void launchBackgroundSettings(Context context) {
        // Unlike launchBrandSettings, this has no null check; a null context fails inside launch.
        launch(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    private static void launch(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without NEW_TASK throws
        // AndroidRuntimeException.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // resolveActivity returns null when no installed activity handles the action.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            AppLog.logError("CarSettingsLauncher", "no settings page for " + context.getPackageName());
            ToastUtil.showToast("无法打开设置页面，请在系统设置中找到本应用手动设置");
        }
    }
}
