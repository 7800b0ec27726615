/*
 * Account deletion page. The confirm button opens a confirmation dialog, and confirming calls
 * NavApi.cancelAccount while a 10 s timeout runs on a main-thread Handler. If the timeout fires
 * first, timedOut is set and a toast is shown, and a later success callback is ignored. On a
 * success in time, local tables and user settings are cleared, the nav and guide windows are
 * closed, login opens on a cleared task, and tracking data is reset. doLogoff, the timeout task
 * and both request callbacks share handler, timeoutTask and timedOut.
 */
package com.aldanix.nav.feature.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.widget.CommTitleBarView;

import app.main.FullscreenActivity;
import app.guide.GuideWindow;
import app.guide.WindowUtil;
import app.api.ApiCallback;
import app.api.NavApi;
import app.util.AppLog;
import app.util.DataTrackingManager;
import app.util.SpHelper;
import app.util.ToastUtil;
import app.util.UserSettingsManager;

/**
 * 账号注销页
 * <p>
 * 功能说明：
 * 1. 显示账号注销相关信息
 * 2. 提供返回按钮返回上一页
 */
public class LogoffAccountActivity extends FullscreenActivity implements View.OnClickListener {

    /**
     * 日志标签
     */
    private static final String TAG = "LogoffAccountActivity";

    // ================== 组件引用 ==================

    /**
     * 顶部标题栏
     */
    private CommTitleBarView titleBar;

    /**
     * 注销按钮
     */
    private TextView confirmButton;

    /**
     * Handler 用于处理超时和延迟任务
     */
    private Handler handler;

    /**
     * 超时任务 Runnable
     */
    private Runnable timeoutTask;

    /**
     * 注销确认对话框
     */
    private LogoffConfirmDialogFragment confirmDialog;

    /**
     * 标记请求是否已超时失败
     * <p>
     * 用于在超时任务触发后，防止注销成功回调继续执行后续操作
     */
    private boolean timedOut = false;

    // ================== 生命周期方法 ==================

    /**
     * Activity 创建时调用
     * <p>
     * 初始化视图和事件监听器
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logoff_account);
        // 初始化 Handler
        handler = new Handler(Looper.getMainLooper());
        // handler must exist before any logoff starts, because startTimeoutCheck posts to it
        // without a null check.
        bindViews();
        bindListeners();
    }

    /**
     * Activity 销毁时调用
     * <p>
     * 清理超时任务，防止内存泄漏
     */
    @Override
    public void onDestroy() {
        // Removing the timeout stops a toast after the page closes. The request's own callbacks
        // are not cancelled and rely on their isDestroyed checks.
        super.onDestroy();
        // 取消超时任务
        cancelTimeoutCheck();
    }

    // ================== 初始化方法 ==================

    /**
     * 绑定视图
     */
    private void bindViews() {
        // 初始化顶部标题栏
        titleBar = findViewById(R.id.comm_title_bar);

        // 初始化注销按钮
        confirmButton = findViewById(R.id.btn_confirm_logoff);
    }

    // ================== 监听器绑定 ==================

    /**
     * 绑定点击事件监听器
     */
    private void bindListeners() {
        // 设置返回点击监听
        titleBar.setOnBackClickListener(this::onBackClicked);

        // 设置注销按钮点击监听
        confirmButton.setOnClickListener(this);
    }

    // ================== 交互处理 ==================

    @Override
    public void onClick(View v) {
        // Compares the view object, not its id, so only the bound confirm button matches.
        if (v == confirmButton) {
            showLogoffConfirm();
        }
    }

    /**
     * 返回按钮点击事件处理
     * <p>
     * 关闭当前页面，返回上一个页面
     *
     * @param v 被点击的视图
     */
    private void onBackClicked(View v) {
        finish(); // 关闭当前页面
    }

    /**
     * 显示注销确认对话框
     */
    private void showLogoffConfirm() {
        // 避免重复添加对话框
        if (confirmDialog != null && confirmDialog.isVisible()) {
            // Returns while the earlier dialog is on screen; otherwise a new instance replaces the
            // field.
            return;
        }
        // 创建确认对话框
        confirmDialog = LogoffConfirmDialogFragment.newInstance(
                "确认注销我的账号?",
                "注销账号后无法恢复,请谨慎操作",
                new LogoffConfirmDialogFragment.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // 点击确定，执行注销
                        doLogoff();
                    }

                    @Override
                    public void onCancel() {
                        // 点击取消或关闭，不做任何操作
                    }
                }
        );

        // 显示对话框
        confirmDialog.show(getSupportFragmentManager(), "ConfirmLogoffDialog");
    }

    /**
     * 执行注销
     * <p>
     * 调用注销接口，注销成功后执行逻辑
     */
    private void doLogoff() {
        // 重置超时状态
        timedOut = false;

        // 取消可能存在的超时任务
        cancelTimeoutCheck();

        // 启动超时定时任务（10秒）
        startTimeoutCheck();

        // timedOut is reset and a fresh 10 s task is posted before the request starts, so each
        // attempt gets its own timeout window.
        NavApi.getInstance().cancelAccount(new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                // 注销成功
                cancelTimeoutCheck();
                // 检查Activity状态
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略注销成功回调");
                    return;
                }
                // 如果已经超时失败，不再执行后续操作
                if (timedOut) {
                    // Example: the response arrives at 12 s. The task already set timedOut at 10 s
                    // and showed the failure toast, so the deletion is not acted on here.
                    AppLog.logDebug(TAG, "注销请求已超时失败，不再执行后续操作");
                    return;
                }

                AppLog.logDebug(TAG, "注销账号成功");
                // 清空所有本地缓存
                clearLocalCache();
                // Local data is cleared and the floating windows are stopped before
                // navigateToLogin, which finishes this page. resetData runs last, after finish()
                // has been requested.
                WindowUtil.stopNavWindow();
                GuideWindow.getInstance().hide();
                navigateToLogin();
                DataTrackingManager.companion.getInstance().resetData();
            }

            @Override
            public void onFailure(String errorMsg) {
                // 取消超时任务
                cancelTimeoutCheck();
                // 检查Activity状态
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略注销失败回调");
                    return;
                }
                AppLog.logError(TAG, "注销账号失败：" + errorMsg);
                // Same text as the timeout toast, so both kinds of failure look the same to the
                // user.
                ToastUtil.showToast("网络异常，请检查后重试。");
            }
        });
    }

    /**
     * 清空所有本地缓存
     */
    private void clearLocalCache() {

        // 清空用户表
        SpHelper.clearTable("user");
        // 清空设备表
        SpHelper.clearTable("device");
        // 清空窗口表
        SpHelper.clearTable("window");
        // 清空 view_scale 表
        SpHelper.clearTable("view_scale");
        // 清空 active 表
        SpHelper.clearTable("active");
        // 清除用户设置缓存
        UserSettingsManager.getInstance().clearCache();
        // Only the five tables above and the settings cache are cleared here; tables such as
        // "config" and "privacy" are not touched.
        AppLog.logDebug(TAG, "已清空所有本地缓存数据");
    }


    // ================== 延时任务方法 ==================

    /**
     * 启动 10 秒超时检测
     * <p>
     * 如果 10 秒后还没有成功回调，则认为失败并提示用户
     */
    private void startTimeoutCheck() {
        // 先取消可能存在的旧任务
        cancelTimeoutCheck();

        // 创建新的超时任务
        timeoutTask = new Runnable() {
            // Runs 10 s after posting unless cancelTimeoutCheck removes it first. The !timedOut
            // guard keeps a repeated run from showing the toast twice.
            @Override
            public void run() {
                // 再次检查是否已经超时（避免重复执行）
                if (!timedOut) {
                    // 标记为已超时失败
                    timedOut = true;
                    AppLog.logWarn(TAG, "注销请求10秒超时，记录失败状态");

                    // 检查Activity是否已销毁
                    if (isFinishing() || isDestroyed()) {
                        // timedOut is set before this check, so when the page is gone only the
                        // toast is skipped.
                        return;
                    }

                    // 提示用户
                    ToastUtil.showToast("网络异常，请检查后重试。");
                }
            }
        };

        // 延迟 10 秒执行
        handler.postDelayed(timeoutTask, 10 * 1000);
        AppLog.logDebug(TAG, "启动注销请求10秒超时检测");
    }

    /**
     * 取消超时检测任务
     * <p>
     * 在请求成功或失败后调用，取消已设置的超时任务
     */
    private void cancelTimeoutCheck() {
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            // Nulling the field turns later calls into no-ops until startTimeoutCheck creates a
            // new task, so cancelling more than once is harmless.
            timeoutTask = null;
            AppLog.logDebug(TAG, "取消注销请求10秒超时检测");
        }
    }

    // ================== 页面跳转方法 ==================

    /**
     * 跳转到登录页
     * <p>
     * 账号注销成功后，跳转到登录页面，清除任务栈
     * 并传递标识，让登录页显示注销成功弹窗
     */
    private void navigateToLogin() {
        // 跳转到登录页
        Intent intent = new Intent(this, LoginActivity.class);
        // 添加标识，表示是从注销流程跳转过来的
        intent.putExtra("extra_show_logoff_success_dialog", true);
        // 清除任务栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK with CLEAR_TASK removes every Activity in the task, including screens below
        // this one, so Back from login cannot reach signed-in pages.
        startActivity(intent);
        finish(); // 关闭当前注销页
    }
}
