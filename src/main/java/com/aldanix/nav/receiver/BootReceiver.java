/*
 * Starts the app's navigation components after a broadcast, running the work on the main thread 2
 * s later and retrying on failure. It first records the broadcast's action for tracking. A static
 * timestamp then drops any broadcast that arrives within 30 s of the last accepted one. The
 * startup steps run in a fixed order: SDK init, core services, the navigation window (which has
 * its own retry chain), a delayed guide-window check and a service-time request. An exception from
 * the synchronous steps reschedules the whole sequence every 5 s, up to 12 times.
 */
package com.aldanix.nav.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.aldanix.nav.service.KeepAliveService;
import com.aldanix.nav.util.AppApplication;

import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.WindowUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.DataTrackingManager;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    /**
     * The handler runs on the main looper and is static, so every receiver instance shares it, and
     * its delayed tasks run after onReceive has returned.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int NAV_WINDOW_CHECK_DELAY_MS = 2000;

    // 重试配置
    private static final int MAX_RETRY_COUNT = 12;       // 最多重试次数 (约1分钟)
    /**
     * With 12 retries at 5000 ms each, a failing start keeps being retried for about 60 s (12 ×
     * 5000 = 60000 ms) after the first attempt.
     */
    private static final int RETRY_DELAY_MS = 5000;      // 重试间隔 5秒
    private static final int INITIAL_DELAY_MS = 2000;    // 首次延迟

    // 去重配置
    private static long lastExecuteTime = 0;
    private static final long MIN_INTERVAL_MS = 30 * 1000; // 30秒内只执行一次

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppLog.logDebug(TAG, "onReceive() called intent = [" + intent + "]");
            String action = intent.getAction();
            AppLog.logDebug(TAG, "收到广播: action = [" + action + "]");
            // The action is recorded before the deduplication check, so broadcasts that are then
            // ignored still overwrite it.
            DataTrackingManager.companion.getInstance().getTrackingBean().setData_action(action);
            if (!shouldExecute()) {
                return;
            }

            // 使用 Handler 延迟启动
            mainHandler.postDelayed(() -> {
                AppLog.logDebug(TAG, "延迟启动任务执行，延迟时间: " + INITIAL_DELAY_MS + "ms");
                startAppWithRetry(context, 0);
            }, INITIAL_DELAY_MS);

        } catch (Exception e) {
            AppLog.logError(TAG, "onReceive() 异常: " + e.getMessage(), e);
        }
    }

    /**
     * 检查是否应该执行
     */
    private boolean shouldExecute() {
        long currentTime = System.currentTimeMillis();
        // For example, if the last accepted broadcast was at 100000 ms and the current time is
        // 120000 ms, the gap of 20000 is under 30000, so the broadcast is ignored.
        long timeSinceLastExecute = currentTime - lastExecuteTime;

        if (timeSinceLastExecute < MIN_INTERVAL_MS) {
            AppLog.logDebug(TAG, "距离上次执行时间过短(" + timeSinceLastExecute + "ms)，忽略本次广播，避免频繁启动");
            return false;
        }

        // The timestamp is updated only on acceptance, so the 30 s window is measured from the
        // last accepted broadcast, not the last one received.
        lastExecuteTime = currentTime;
        return true;
    }

    /**
     * 带重试的启动应用
     */
    private void startAppWithRetry(Context context, int retryCount) {
        AppLog.logDebug(TAG, "尝试启动应用，重试次数: " + retryCount + "/" + MAX_RETRY_COUNT);

        try {
            // 如果当前未登录，则重置登录数据
            if (!AppContext.isLoggedIn()) {
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(0);
            }

            // If the navigation window can't be used, the method returns without any retry and
            // never sets the login flag to 1.
            if (!WindowUtil.canUseNavWindow()) {
                return;
            }

            // 1. 初始化SDK (同步)
            AppApplication.initSdk();

            // 2. 启动核心服务 (同步)
            WindowUtil.startServices(context);

            // 3. 启动导航窗口
            startNavWindowWithRetry(0);

            // 4. 延迟检查并显示引导浮窗
            checkNavWindowAndShowGuide();

            // 5. 请求服务时间
            WindowUtil.requestServiceTime(true);

            AppLog.logDebug(TAG, "应用广播启动完成");

            // 如果当前已登录，记录登录状态
            if (AppContext.isLoggedIn()) {
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(1);
            }

        } catch (Exception e) {
            AppLog.logError(TAG, "启动应用异常: " + e.getMessage(), e);
            retryIfNeeded(context, retryCount, "启动应用异常");
        }
    }

    /**
     * 启动前台保活服务
     */
    public static boolean startKeepAliveService(Context context) {
        try {
            KeepAliveService.start(context);
            AppLog.logDebug(TAG, "成功启动前台保活服务");
            return true;
        } catch (Exception e) {
            AppLog.logError(TAG, "启动前台保活服务失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 带重试的导航窗口启动
     */
    private void startNavWindowWithRetry(int retryCount) {
        try {
            WindowUtil.startNavWindowAuto();
            AppLog.logDebug(TAG, "成功启动导航窗口");
        } catch (Exception e) {
            AppLog.logError(TAG, "启动导航窗口失败: " + e.getMessage(), e);

            // Counts start at 0 and a retry happens while the count is below 12, so there are at
            // most 13 attempts in all (counts 0 to 12). The same holds in retryIfNeeded.
            if (retryCount < MAX_RETRY_COUNT) {
                AppLog.logDebug(TAG, "导航窗口启动失败，将在 " + RETRY_DELAY_MS + "ms 后重试");
                mainHandler.postDelayed(() -> startNavWindowWithRetry(retryCount + 1), RETRY_DELAY_MS);
            } else {
                AppLog.logWarn(TAG, "导航窗口启动达到最大重试次数，放弃启动");
            }
        }
    }

    /**
     * 检查是否需要重试
     */
    private void retryIfNeeded(Context context, int retryCount, String reason) {
        if (retryCount < MAX_RETRY_COUNT) {
            AppLog.logWarn(TAG, reason + "，将在 " + RETRY_DELAY_MS + "ms 后重试");
            mainHandler.postDelayed(() -> startAppWithRetry(context, retryCount + 1), RETRY_DELAY_MS);
        } else {
            AppLog.logError(TAG, reason + "，达到最大重试次数(" + MAX_RETRY_COUNT + ")，启动失败");
        }
    }

    /**
     * 延迟检查导航窗口，如果未显示则显示引导浮窗
     */
    private void checkNavWindowAndShowGuide() {
        mainHandler.postDelayed(() -> {
            try {
                // 如果引导浮窗未显示且导航浮窗未显示
                if (!GuideWindow.getInstance().shown && !NavWindow.getInstance().isNavBarShowing()) {
                    AppLog.logDebug(TAG, "导航浮窗未显示，显示引导浮窗（APP_NOT_RUNNING）");
                    NavWindow.getInstance().showGuideWindow(GuideWindow.GuideState.APP_NOT_RUNNING);
                }
            } catch (Exception e) {
                AppLog.logError(TAG, "检查导航窗口并显示引导浮窗失败: " + e.getMessage(), e);
            }
        }, NAV_WINDOW_CHECK_DELAY_MS);
    }

}
