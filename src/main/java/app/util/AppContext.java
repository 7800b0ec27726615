/*
 * Static holder of the Application, plus app-wide helpers built on it: preference reads for
 * privacy consent and login, a count for floating-window taps, and two ways to open a URL. The two
 * URL openers return early while application is null or the URL is empty.
 */
package app.util;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aldanix.nav.feature.main.WebActivity;

/**
 * Holds the Application (an AppApplication, set in its onCreate) and the app-wide state read from
 * preferences: privacy consent and login.
 */
public class AppContext {

    public static Application application;

    public static void setContext(Application app) {
        application = app;
    }

    /**
     * Null until AppApplication.onCreate has run.
     */
    public static Application getContext() {
        return application;
    }

    /**
     * 是否已同意隐私协议（同意时 CoverActivity 写入 privacy/privacy_agreed）
     */
    public static boolean isPrivacyAgreed() {
        // Defaults to false, so a fresh install counts as not agreed until the flag is written.
        return SpHelper.getBoolean("privacy", "privacy_agreed", false);
    }

    /**
     * 已登录：保存了登录接口返回的 Authorization
     */
    public static boolean isLoggedIn() {
        // Login is judged only by a non-empty stored Authorization; the token is not checked
        // against the server here.
        return !TextUtils.isEmpty(SpHelper.getString("user", "user_authorization", ""));
    }

    /**
     * Floating-window launcher tap while the window is shown: counted as a window click.
     */
    public static void handleWindowClick() {
        AnalyticsUtil.trackEvent("floating_click");
    }

    /**
     * 在应用内网页页面打开（WebActivity）
     */
    public static void openWebPage(String url) {
        if (application == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(application, WebActivity.class);
        intent.putExtra("url", url);
        // Started from the Application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    /**
     * 用系统浏览器打开
     */
    public static void openUrlInBrowser(String url) {
        if (application == null || TextUtils.isEmpty(url)) {
            return;
        }
        // ACTION_VIEW with no handling app throws ActivityNotFoundException, which is caught below
        // so the user sees a toast instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } catch (Exception e) {
            // No browser on the head unit.
            AppLog.logError("AppContext", "openUrlInBrowser() failed: " + e.getMessage());
            ToastUtil.showToast("未找到可以打开网页的应用");
        }
    }
}
