/*
 * Classifies how an Intent started the app. markAutoStart writes the two extras that
 * parseLaunchSource checks first, so a marked intent always comes back as AUTO_START. That holds
 * even when the intent also carries the launcher action and category.
 */
package app.util;

import android.content.Intent;

import java.util.Set;

public class LaunchSourceUtil {

    public enum LaunchSource {
        USER_CLICK,
        AUTO_START,
        UNKNOWN
    }

    public static LaunchSource parseLaunchSource(Intent intent) {
        AppLog.logDebug("LaunchSourceUtil", "getLaunchSource() called with: intent = [" + intent + "]");

        if (intent == null) {
            AppLog.logDebug("LaunchSourceUtil", "Intent 为 null，返回 UNKNOWN");
            return LaunchSource.UNKNOWN;
        }

        boolean isAutoStart = intent.getBooleanExtra("is_auto_start", false);
        // Calling equals on the literal keeps a missing start_from extra (null) from throwing.
        boolean fromBootReceiver = "boot_receiver".equals(intent.getStringExtra("start_from"));

        if (isAutoStart || fromBootReceiver) {
            AppLog.logDebug("LaunchSourceUtil", "检测到自启动：isAutoStart=" + isAutoStart + ", startFrom=" + intent.getStringExtra("start_from"));
            return LaunchSource.AUTO_START;
        }

        String action = intent.getAction();
        Set<String> categories = intent.getCategories();

        // getCategories can be null when the intent has no categories, so it is checked before
        // contains.
        if (Intent.ACTION_MAIN.equals(action) &&
                categories != null &&
                categories.contains(Intent.CATEGORY_LAUNCHER)) {
            AppLog.logDebug("LaunchSourceUtil", "检测到用户点击图标启动：action=" + action + ", categories=" + categories);
            return LaunchSource.USER_CLICK;
        }

        AppLog.logDebug("LaunchSourceUtil", "无法确定启动来源，返回 UNKNOWN：action=" + action + ", categories=" + categories);
        return LaunchSource.UNKNOWN;
    }

    public static void markAutoStart(Intent intent) {
        if (intent != null) {
            intent.putExtra("is_auto_start", true);
            intent.putExtra("start_from", "boot_receiver");
            AppLog.logDebug("LaunchSourceUtil", "已标记为自启动");
        }
    }
}
