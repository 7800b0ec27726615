/*
 * Refreshes the navigation window's theme when the theme-changed broadcast arrives. The broadcast
 * is filtered in order: the action must match, the car must be recognized and the theme mode must
 * be automatic. Only then is ThemeUtil notified and the refresh posted to the main looper. Errors
 * are logged, not rethrown.
 */
package com.aldanix.nav.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.guide.NavWindow;
import app.util.AppLog;
import app.util.CarTypeUtil;
import app.util.ThemeUtil;

/**
 * 哪吒主题切换广播接收器
 */
public class NezaThemeReceiver extends BroadcastReceiver {
    private static final String TAG = "NezaThemeReceiver";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 哪吒主题切换广播 action */
    public static final String ACTION_HOZON_THEME_CHANGED = "com.hozonauto.thememanager.ACTION_HOZON_THEME_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(TAG, "onReceive: " + intent);
        try {
            // A null intent yields a null action. Because the constant's equals is called on the
            // constant, a null action simply fails the check and the method returns.
            String action = intent != null ? intent.getAction() : null;
            if (!ACTION_HOZON_THEME_CHANGED.equals(action)) {
                return;
            }

            if (!CarTypeUtil.INSTANCE.isCarRecognized()) {
                AppLog.logDebug(TAG, "非哪吒车型，忽略主题广播");
                return;
            }

            // 若非自动主题则忽略广播
            if (!ThemeUtil.isThemeModeAuto()) {
                AppLog.logDebug(TAG, "非自动主题模式，忽略");
                return;
            }

            // 记录收到的哪吒主题广播
            ThemeUtil.onNezaThemeBroadcastReceived();

            // The refresh runs after onReceive returns, so it needs its own try/catch; the outer
            // catch can't see its errors.
            mainHandler.post(() -> {
                try {
                    NavWindow.getInstance().refreshTheme();
                } catch (Exception e) {
                    AppLog.logError(TAG, "refreshThemeForNezaBroadcast error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            AppLog.logError(TAG, "onReceive error: " + e.getMessage(), e);
        }
    }
}
