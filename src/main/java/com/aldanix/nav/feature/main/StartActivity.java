/*
 * Decides where an app launch goes. onCreate registers a WakeUpReceiver once per application
 * process and sends a user who has not agreed to the privacy terms to CoverActivity. Otherwise it
 * initializes the SDK, sets the layout and calls launchNavigationOrCover. When the nav window is
 * usable and fewer than three background-launch failures are recorded, that method shakes the nav
 * bar or guide view already on screen, or starts the light SDK. It then refreshes server data,
 * starts services and finishes without showing a page. In every other case it opens CoverActivity,
 * first reporting a missing location permission.
 */
package com.aldanix.nav.feature.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mojoxing.light.R;
import com.aldanix.nav.util.AppApplication;
import com.aldanix.nav.util.ServiceMonitor;

import app.light.LightController;
import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.WindowUtil;
import app.main.FullscreenActivity;
import app.util.AppContext;
import app.util.AppLog;
import app.util.DataTrackingManager;
import app.util.SpHelper;
import app.wakeup.WakeUpReceiver;
import app.permission.PermissionUtilEx;

public class StartActivity extends FullscreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 安全检查：确保 Activity 未销毁
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 检查隐私协议是否已同意
        boolean agreed = AppContext.isPrivacyAgreed();

        // The application's ready flag is set only after registration succeeds. Later launches in
        // the same process skip this block, and a failed attempt leaves the flag false so the next
        // launch tries again.
        if(!((AppApplication)AppContext.getContext()).isReady()) {
            //主动注册广播
            try {
                WakeUpReceiver br = new WakeUpReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.SCREEN_OFF");
                filter.addAction("android.intent.action.USER_PRESENT");
                filter.addAction("byd.intent.action.AUTO_VIDEO_ON");
                // Registered on the application context, so the receiver is not tied to this
                // short-lived activity.
                getApplicationContext().registerReceiver(br, filter);
                ((AppApplication)AppContext.getContext()).setReady(true);
                AppLog.logError("WakeUpReceiver", "register-suc");
            } catch (Exception e) {
                AppLog.logError("WakeUpReceiver", "register-fail");
            }
        }

        if (agreed){
            // The SDK is initialized only on the agreed path. A user who has not agreed goes to
            // CoverActivity without it.
            AppApplication.initSdk();
        } else{
            try {
                // Same steps as jumpToCoverActivity, and it returns before any layout is set.
                Intent intent = new Intent(this, CoverActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                AppLog.logError("StartActivity", "跳转 CoverActivity 失败: " + e.getMessage());
                try {
                    finish();
                } catch (Exception ex) {
                    AppLog.logError("StartActivity", "finish() 失败: " + ex.getMessage());
                }
            }
            return;
        }

        // 设置布局
        try {
            // If setting the layout throws, the activity finishes, and launchNavigationOrCover
            // never runs.
            setContentView(R.layout.activity_start);
        } catch (Exception e) {
            AppLog.logError("StartActivity", "设置布局失败: " + e.getMessage());
            try {
                finish();
            } catch (Exception ex) {
                AppLog.logError("StartActivity", "finish() 失败: " + ex.getMessage());
            }
            return;
        }

        // 启动导航窗口或打开 CoverActivity
        try {
            // Any exception from launchNavigationOrCover just finishes the activity, without
            // logging.
            launchNavigationOrCover();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * 判断 app 是否在运行
     * @return true-运行，false-未运行
     */
    public final boolean isAppRunning() {
        try {
            // 方法1: 检查 MainActivity 是否在前台
            if (MainActivity.isForeground()) {
                AppLog.logDebug("StartActivity", "MainActivity 在前台，app 正在运行");
                return true;
            }

            // 方法2: 检查 KeepAliveService 是否在运行
            if (ServiceMonitor.isServiceRunning(this)) {
                AppLog.logDebug("StartActivity", "KeepAliveService 正在运行，app 正在运行");
                return true;
            }

            AppLog.logDebug("StartActivity", "app 不在运行");
            return false;

        } catch (Exception e) {
            AppLog.logError("StartActivity", "判断 app 是否运行失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 启动导航窗口或打开 CoverActivity
     */
    public final void launchNavigationOrCover() {
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn("StartActivity", "Activity 已销毁，无法跳转");
            return;
        }

        if(WindowUtil.canUseNavWindow()){
            // 检查失败次数，如果达到3次则走正常逻辑进入 CoverActivity
            int failCount = SpHelper.getInt("app", "background_launch_fail_count", 0);

            boolean locationLossStart = false, wakeUpStart = false;
            if (getIntent() != null && getIntent().getExtras() != null) {
                // The "" default keeps both equalsIgnoreCase calls off null when the extra is
                // missing.
                String from = getIntent().getExtras().getString("from", "");
                locationLossStart = from.equalsIgnoreCase("location_lost");
                wakeUpStart = from.equalsIgnoreCase("wakeUpReceiver");
            }

            if(failCount < 3){
                AppLog.logDebug("StartActivity", "用户有权限启动导航，不打开 CoverActivity");
                // A launch from location loss or from the wake-up receiver skips both shake
                // branches, even if the nav bar or guide view is showing.
                if(!locationLossStart && !wakeUpStart && NavWindow.getInstance().isNavBarShowing()) {
                    AppLog.logDebug("StartActivity", "导航浮窗正在显示 NavBarView，不打开 CoverActivity");
                    // 触发窗口点击事件，通知导航浮窗
                    AppContext.handleWindowClick();
                    NavWindow.getInstance().shakeDefaultNavBar();
                }else if(!locationLossStart && !wakeUpStart && NavWindow.getInstance().isGuideShowing()) {
                    AppLog.logDebug("StartActivity", "导航浮窗正在显示 GUideView，不打开 CoverActivity");
                    // 触发窗口点击事件，通知导航浮窗
                    AppContext.handleWindowClick();
                    NavWindow.getInstance().shakeView(GuideWindow.getInstance().getRootView());
                }else {
                    // A location-loss launch skips the guide window and only starts the SDK below.
                    if(locationLossStart){
                        AppLog.logDebug("StartActivity", "gps丢失,模拟点击不限时浮窗");
                    }else {
                        AppLog.logDebug("StartActivity", "导航浮窗未显示，不打开 CoverActivity" + "，打开引导浮窗");
                        GuideWindow.GuideState state = isAppRunning() ? GuideWindow.GuideState.APP_RUNNING : GuideWindow.GuideState.APP_NOT_RUNNING;
                        NavWindow.getInstance().showGuideWindow(state);
                        DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(1);
                    }
                    // Runs in both the location-loss and the guide-window cases, but not in the
                    // shake branches.
                    LightController.startSdk();
                }
                // These three calls run on every failCount-below-3 path, including the shake
                // branches. The return also skips the permission check below.
                WindowUtil.refreshServerData();
                WindowUtil.startServices(this);
                finish();
                return;
            }else {
                AppLog.logDebug("StartActivity", "检测到不支持后台打开页面（失败次数: " + failCount + "），走正常逻辑进入 CoverActivity");
            }
        }

        // Without the location permissions, the nav window shows the no-location error and
        // MainActivity is notified, but CoverActivity still opens.
        if (!PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS)){
            // Sets the window's error text before MainActivity is notified that GPS is missing.
            NavWindow.getInstance().showErrorStatus("无定位权限");
            MainActivity.sendGpsNone();
        }
        // 跳转 CoverActivity
        jumpToCoverActivity();
    }

    /**
     * 跳转 CoverActivity 的统一方法
     */
    public final void jumpToCoverActivity() {
        // If startActivity throws, finish is still tried, so the activity never stays on screen
        // showing the start layout.
        try {
            Intent intent = new Intent(this, CoverActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            AppLog.logError("StartActivity", "跳转 CoverActivity 失败: " + e.getMessage());
            try {
                finish();
            } catch (Exception ex) {
                AppLog.logError("StartActivity", "finish() 失败: " + ex.getMessage());
            }
        }
    }

}
