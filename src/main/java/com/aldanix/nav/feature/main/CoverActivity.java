/*
 * Shows a splash screen for one second, then takes one of two paths: it initialises the SDK and
 * forwards to the login or main screen, or it shows a privacy agreement dialog that cannot be
 * cancelled. The agreed flag is read once in onCreate and captured by the delayed task, so a
 * change during the delay is not seen. Agreeing records the first launch time, stores the flag,
 * initialises the SDK and forwards, while disagreeing ends the process. Each step checks
 * isFinishing and isDestroyed again because it may run after the Activity has gone.
 */
package com.aldanix.nav.feature.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.mojoxing.light.R;
import com.aldanix.nav.util.AppApplication;

import app.main.FullscreenActivity;
import app.util.AnalyticsUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.LaunchSourceUtil;
import app.util.SpHelper;
import app.util.ThreadUtils;

/**
 * 应用启动页Activity
 * <p>
 * 功能说明：
 * 1. 显示应用启动封面页面
 * 2. 管理启动页的生命周期和页面跳转
 * 3. 根据用户登录状态决定跳转到登录页或主页面
 * 4. 处理Activity的基本生命周期管理
 * 5. 显示隐私政策协议弹框
 * <p>
 * 隐私政策流程：
 * 1. 用户未同意隐私政策时显示隐私政策弹框
 * 2. 用户同意后跳转到主页面或登录页
 * 3. 用户拒绝后退出应用
 * 4. 用户已同意过则直接跳转
 * <p>
 * 页面流程：
 * 1. 显示启动页（1秒）
 * 2. 检查隐私政策是否已同意
 * 3. 未同意则显示隐私政策弹框，已同意则直接跳转
 * 4. 同意后初始化应用并跳转到主页面或登录页
 * 5. 拒绝后退出应用
 *
 * @see MainActivity 主页面
 * @see LoginActivity 登录页面
 * @see PrivacyAgreementDialogFragment 隐私政策弹框
 */
public class CoverActivity extends FullscreenActivity {

    // ================== 常量定义 ==================

    /**
     * 日志标签
     */
    private static final String TAG = "CoverActivity";

    /**
     * 启动页显示时间（毫秒）
     */
    private static final long SPLASH_DELAY = 1000L;

    // ================== 成员变量 ==================

    /**
     * 隐私政策弹框
     */
    private PrivacyAgreementDialogFragment privacyDialog;

    // ================== 生命周期方法 ==================

    /**
     * Activity创建时调用
     * <p>
     * 初始化启动页视图
     * 显示启动页1秒后检查隐私政策状态并处理跳转
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置启动页布局
        setContentView(R.layout.activity_cover);

        // 初始化视图
        ImageView cover = findViewById(R.id.iv_cover);

        // Read before the delay and passed into handleSplash as a parameter, so the decision uses
        // the state at creation time rather than reading it again a second later.
        boolean isPrivacyAgreed = AppContext.isPrivacyAgreed();
        // 延迟处理启动页显示逻辑
        ThreadUtils.getMainHandler().postDelayed(() -> {
            // Runs on the main thread after SPLASH_DELAY, and by then the Activity may already be
            // finishing, so handleSplash checks that first.
            handleSplash(isPrivacyAgreed, cover);
        }, SPLASH_DELAY);
    }

    /**
     * On the agreed path, initSdk must run before navigateToMain. On the other path, initSdk is
     * deferred until the dialog's onAgree callback.
     */
    private void handleSplash(boolean isPrivacyAgreed, ImageView cover) {
        // 再次检查Activity状态，防止在异步操作过程中Activity被销毁
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，取消隐私协议检查");
            return;
        }

        // 检查隐私政策是否已同意
        if (isPrivacyAgreed) {
            // 已同意：直接初始化应用并跳转
            AppApplication.initSdk();
            navigateToMain();
        } else {
            // 未同意：显示隐私政策弹框
            if (cover != null) {
                // Swaps the cover for a blurred image behind the dialog. findViewById returns null
                // when the id is not in the layout, hence the null check.
                cover.setImageResource(R.mipmap.img_splash_blur);
            }
            showPrivacyDialog();
        }
    }

    // ================== 页面跳转方法 ==================

    /**
     * 跳转到主页面
     * <p>
     * 根据用户登录状态决定跳转到登录页面或主页面
     * 如果用户未登录，跳转到登录页面
     * 如果用户已登录，跳转到主页面
     * 并关闭当前启动页
     * </p>
     */
    private void navigateToMain() {
        // 检查Activity状态，防止在Activity已销毁后执行跳转
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，无法跳转");
            return;
        }
        // isLogin is used only for this log line; the branch below calls AppContext.isLoggedIn()
        // again.
        boolean isLogin = AppContext.isLoggedIn();
        AppLog.logDebug(TAG, "navigateToMainActivity isLogin: " + isLogin);
        Intent intent;

        // 解析启动来源，如果是开机启动则标记Intent
        LaunchSourceUtil.LaunchSource launchSource = LaunchSourceUtil.parseLaunchSource(getIntent());

        // In both branches, the auto-start mark is copied only when parseLaunchSource found
        // AUTO_START on the Intent that opened this splash, so the next screen can tell that kind
        // of launch apart.
        if (!AppContext.isLoggedIn()) {
            // 未登录：跳转到登录页面
            intent = new Intent(this, LoginActivity.class);
            // 如果原始Intent有开机启动标记，传递给LoginActivity
            if (launchSource == LaunchSourceUtil.LaunchSource.AUTO_START) {
                LaunchSourceUtil.markAutoStart(intent);
            }
        } else {
            // 已登录：跳转到主页面
            intent = new Intent(this, MainActivity.class);
            // 如果原始Intent有开机启动标记，传递给MainActivity
            if (launchSource == LaunchSourceUtil.LaunchSource.AUTO_START) {
                LaunchSourceUtil.markAutoStart(intent);
            }
        }
        startActivity(intent);
        // finish() after startActivity takes the splash out of the back stack, so Back on the next
        // screen does not come here.
        finish();
    }

    // ================== 隐私政策相关方法 ==================

    /**
     * 记录首次启动时间
     * <p>
     * 在用户同意隐私政策后调用，记录当前时间作为应用首次启动时间
     * </p>
     */
    private void recordFirstLaunchTime() {
        // Writes the time only while the stored value is 0, which is the default passed for a
        // missing key, so later agreements keep the first timestamp. Any exception is logged and
        // swallowed so agreement still goes ahead.
        try {
            // 检查是否已经记录过首次启动时间
            long firstLaunchTime = SpHelper.getLong("app", "first_launch_time", 0);
            if (firstLaunchTime == 0) {
                // 首次启动，记录当前时间
                long currentTime = System.currentTimeMillis();
                SpHelper.putLong("app", "first_launch_time", currentTime);
                AppLog.logDebug(TAG, "记录首次启动时间: " + currentTime);
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "记录首次启动时间失败: " + e.getMessage());
        }
    }

    /**
     * 显示隐私政策弹框
     * <p>
     * 显示隐私政策协议弹框，用户必须同意或拒绝才能继续使用应用
     * 如果弹框已存在且可见，则复用现有实例并重新设置回调
     * 如果不存在，则创建新实例并显示
     * </p>
     */
    private void showPrivacyDialog() {
        // 检查Activity状态，防止在Activity已销毁后操作Fragment
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，无法显示隐私协议弹框");
            return;
        }

        // Looking up the fragment by the same tag used in show() finds a dialog the
        // FragmentManager re-created after the Activity was rebuilt, instead of adding a second
        // one.
        FragmentManager fm = getSupportFragmentManager();
        // 尝试恢复已存在的弹框实例
        PrivacyAgreementDialogFragment existingDialog =
                (PrivacyAgreementDialogFragment) fm.findFragmentByTag("PrivacyAgreementDialog");

        // The existing instance is reused only when it is visible. Otherwise a new dialog is
        // created and shown.
        if (existingDialog != null && existingDialog.isVisible()) {
            // 弹框已存在且可见：这是系统恢复的，重新设置监听器和不可取消
            AppLog.logDebug(TAG, "隐私协议弹框已存在且可见（可能是系统恢复的），重新设置监听器和不可取消");
            // The found instance may hold a callback tied to an earlier Activity instance, so a
            // new one bound to this instance is set.
            privacyDialog = existingDialog;
            // 重新设置回调（使用正确的 Activity 引用）
            privacyDialog.setCallback(new PrivacyAgreementDialogFragment.AgreementCallback() {
                @Override
                public void onAgree() {
                    // 再次检查Activity状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn(TAG, "Activity 已销毁，无法执行同意操作");
                        return;
                    }
                    // 用户同意隐私政策
                    recordFirstLaunchTime();
                    // The flag is stored before initSdk and navigateToMain. navigateToMain calls
                    // finish(), so the analytics event below is sent while the Activity is already
                    // finishing.
                    SpHelper.putBoolean("privacy", "privacy_agreed", true);
                    AppApplication.initSdk();
                    navigateToMain();
                    // 上报同意隐私协议事件
                    AnalyticsUtil.trackEvent("privacy_agree");
                }

                @Override
                public void onDisagree() {
                    // 再次检查Activity状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn(TAG, "Activity 已销毁，无法执行拒绝操作");
                        return;
                    }
                    // 上报拒绝隐私协议事件（exitApp 结束进程，须在其前上报）
                    AnalyticsUtil.trackEvent("privacy_cancel");
                    // 用户拒绝隐私政策，退出应用
                    exitApp();
                }
            });
            // 强制设置为不可取消（再次确保）
            privacyDialog.setCancelableFlag(false);
        } else {
            // 弹框不存在：创建新实例
            privacyDialog = PrivacyAgreementDialogFragment.newInstance(new PrivacyAgreementDialogFragment.AgreementCallback() {
                @Override
                public void onAgree() {
                    // 再次检查Activity状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn(TAG, "Activity 已销毁，无法执行同意操作");
                        return;
                    }
                    // 用户同意隐私政策
                    recordFirstLaunchTime();
                    // Same sequence as the callback given to the restored dialog above; a change
                    // to one must be copied to the other.
                    SpHelper.putBoolean("privacy", "privacy_agreed", true);
                    AppApplication.initSdk();
                    navigateToMain();
                    // 上报同意隐私协议事件
                    AnalyticsUtil.trackEvent("privacy_agree");
                }

                @Override
                public void onDisagree() {
                    // 再次检查Activity状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn(TAG, "Activity 已销毁，无法执行拒绝操作");
                        return;
                    }
                    // 上报拒绝隐私协议事件
                    AnalyticsUtil.trackEvent("privacy_cancel");
                    // 用户拒绝隐私政策，退出应用
                    exitApp();
                }
            });
            // 设置为不可取消
            privacyDialog.setCancelableFlag(false);
            // 显示弹框
            try {
                // show() commits a fragment transaction and throws IllegalStateException once
                // state has been saved. Here that is only logged, leaving privacyDialog assigned
                // but not shown.
                privacyDialog.show(fm, "PrivacyAgreementDialog");
            } catch (IllegalStateException e) {
                AppLog.logError(TAG, "显示隐私协议弹框失败：" + e.getMessage());
            }
        }
    }

    /**
     * 退出应用
     * <p>
     * 关闭当前Activity并退出应用程序
     * 用于用户拒绝隐私政策时调用
     * </p>
     */
    private void exitApp() {
        finish();
        // Ends the whole process right after finish(), so no lifecycle code after this point can
        // be relied on.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // 如果隐私协议弹框正在显示，拦截返回键
        if (privacyDialog != null && privacyDialog.isVisible()) {
            // Back is swallowed only while the dialog is visible; together with the
            // non-cancellable flag, agree or disagree are then the only ways out.
            AppLog.logDebug(TAG, "隐私协议弹框正在显示，拦截返回键");
            return;
        }
        super.onBackPressed();
    }

}
