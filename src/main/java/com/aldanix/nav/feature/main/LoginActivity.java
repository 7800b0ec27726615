/*
 * Runs a QR-code login screen. On creation it syncs the server time and then preloads a login QR
 * code, so a tap on the login button can show the code at once. A tap needs the agreement box
 * checked, or a confirmation in AgreementConfirmDialogFragment; it then shows the QR image in
 * WechatLoginDialogFragment and polls getLoginState with the code's state value every two seconds,
 * while the screen is resumed and the dialog is added. Polling stops in onPause, restarts in
 * onResume and gives up after three minutes. A state of 1 stores the authorization and device id,
 * fetches user info and settings, then opens MainActivity and finishes.
 */
package com.aldanix.nav.feature.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.http.ApiResponse;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.api.ApiCallback;
import app.api.NavApi;
import app.main.FullscreenActivity;
import app.util.AnalyticsUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.ClickThrottle;
import app.util.DataTrackingManager;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.NetworkUtil;
import app.util.SpHelper;
import app.util.ThreadUtils;
import app.util.ToastUtil;
import app.util.UserSettingsManager;
import app.util.VipManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 登录页面
 */
public class LoginActivity extends FullscreenActivity implements View.OnClickListener {

    /**
     * Each poll starts only after the previous reply is handled, so the real gap between requests
     * is this delay plus the request time.
     */
    private static final long LOGIN_CHECK_INTERVAL = 2000; // 2秒
    /**
     * Measured from loginStartTime, which saveLoginToken sets when the dialog is shown. A restart
     * from onResume does not reset it, so time spent paused also counts. At 2000 ms per gap this
     * allows at most 90 polls, and fewer once request time is added.
     */
    private static final long LOGIN_CHECK_TIMEOUT = 180000; // 3分钟
    /**
     * Ten seconds after requestWechatLogin starts a QR request with no reply, the request is
     * marked failed and a network toast is shown; a success arriving later is dropped.
     */
    private static final long QR_TIMEOUT_MS = 10000; // 10秒
    
    // UI views
    private ImageView appIconView;

    private TextView appNameView;

    private LinearLayout wechatLoginLayout;

    private ImageView wechatIconView;

    private TextView wechatLoginLabel;

    private ImageView agreementCheckView;

    private TextView agreementTextView;

    private TextView helpView;
    
    // 登录相关数据
    private boolean agreementChecked = false;
    /**
     * Set by preloadWechatQrCode or requestWechatLogin and reused by later taps without a new
     * request. It is set to null after a failed poll and on login success, so the next tap fetches
     * a fresh code; it can also be null when a response carried no data.
     */
    private WechatQrData qrData;
    
    // 登录状态轮询
    private Handler statusHandler;
    /**
     * The single runnable that forms the poll chain. scheduleNextLoginCheck re-posts this same
     * object, so removeCallbacks on it cancels whatever run is pending; the field stays set after
     * stopLoginStatusCheck.
     */
    private Runnable statusCheckTask;
    /**
     * State value of the QR code currently shown, sent with every getLoginState request.
     */
    private String loginToken;
    private long loginStartTime;
    /**
     * True between onResume and onPause. Poll runs, their replies and rescheduling all check it,
     * so no polling work is done while the screen is hidden.
     */
    private boolean resumed = false;
    /**
     * Set by startLoginStatusCheck and cleared by stopLoginStatusCheck. onResume reads it so it
     * does not start a second chain, and onPause only stops polling when it is true.
     */
    private boolean statusCheckActive = false; // 登录状态检查是否活跃
    /**
     * Cleared only by dismissWechatLoginDialog, so the other checks also test isAdded to learn
     * whether the dialog is still attached.
     */
    private WechatLoginDialogFragment wechatLoginDialog;
    private AgreementConfirmDialogFragment agreementDialog; // 用户协议确认弹窗引用
    // 二维码请求超时标志
    private boolean qrTimedOut = false;
    // 二维码请求超时处理
    private Handler qrTimeoutHandler;
    /**
     * Non-null only while a QR request timeout is scheduled; cancelQrTimeout nulls it, so a second
     * cancel does nothing.
     */
    private Runnable qrTimeoutTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Exceptions from view setup or from starting the requests are only printed. The activity
        // stays open with whatever was set up before the failure.
        try {
            // 初始化各种组件
            bindViews();
            setupListeners();
            // 初始化 qrTimeoutHandler
            qrTimeoutHandler = new Handler(Looper.getMainLooper());
            // 获取系统时间并预请求微信二维码
            syncServiceTime();
            // 处理启动extra
            handleStartupExtras();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定视图组件
     */
    private void bindViews() {
        // Each id must exist in activity_login: the lines below and setupListeners dereference
        // these views without null checks, except the agreement checkbox inside
        // setAgreementChecked.
        appIconView = findViewById(R.id.iv_app_icon);
        appNameView = findViewById(R.id.tv_app_name);
        wechatLoginLayout = findViewById(R.id.ll_wechat_login);
        wechatIconView = findViewById(R.id.iv_wechat_icon);
        wechatLoginLabel = findViewById(R.id.tv_wechat_login);
        agreementCheckView = findViewById(R.id.iv_agreement);
        agreementTextView = findViewById(R.id.tv_agreement);
        helpView = findViewById(R.id.tv_help);
        
        // 初始化UI状态
        setAgreementChecked(false);
        appIconView.setImageResource(R.mipmap.ic_launcher);
        appNameView.setText("红绿灯领航");
        wechatIconView.setImageResource(R.mipmap.icon_wechat);
    }

    /**
     * 设置点击事件
     */
    private void setupListeners() {
        // 微信登录按钮
        wechatLoginLayout.setOnClickListener(this);
        
        // 协议勾选框
        agreementCheckView.setOnClickListener(this);
        
        // 协议文本点击事件
        setupAgreementText();
        // A long press on the app name opens DomainActivity only when AppLog.verbose is set.
        // Returning false otherwise leaves the long press unhandled.
        appNameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (AppLog.verbose) {
                    Intent intent = new Intent(LoginActivity.this, DomainActivity.class);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        // 全面屏适配
        if (!DeviceInfo.getChannel2().equals("1008")) {
            // The insets listener is installed for every channel except "1008". On each insets
            // dispatch, applyFullscreenInsets re-applies the immersive flags.
            ViewCompat.setOnApplyWindowInsetsListener(helpView, (view, insets) -> {
                return applyFullscreenInsets(view, insets);
            });
        }
    }
    
    /**
     * 处理启动extra
     */
    private void handleStartupExtras() {
        if (getIntent() == null) return;
        
        // 延迟1秒处理
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The extras are read one second after creation. Only the first true flag, in the
                // order kickout, invalid login, logoff success, is acted on, and nothing happens
                // if the activity is already finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                
                if (getIntent().getBooleanExtra("extra_show_kickout_dialog", false)) {
                    showKickOutDialog();
                } else if (getIntent().getBooleanExtra("extra_show_login_invalid_toast", false)) {
                    ToastUtil.showToast("登录状态失效，请重新登录");
                } else if (getIntent().getBooleanExtra("extra_show_logoff_success_dialog", false)) {
                    showLogoffSuccessDialog();
                }
            }
        }, 1000);
    }

    /**
     * 初始化协议文字视图
     */
    private void setupAgreementText() {
        // The span offsets below are character indexes into this exact string. "用户协议" sits at 8 to
        // 11 and "隐私政策" at 15 to 18, so the exclusive ends are 12 and 19; any edit to the text
        // needs new offsets.
        String text = "我已阅读并同意 用户协议 与 隐私政策";
        SpannableString spannableString = new SpannableString(text);
        
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppContext.openWebPage("https://www.app.example/terms_of_service.html");
            }
            
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in opaque color 0xff383838 with no underline, overriding the link
                // style that super applied.
                ds.setColor(0xff383838);
                ds.setUnderlineText(false);
            }
        };
        
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppContext.openWebPage("https://www.app.example/privacy_policy.html");
            }
            
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xff383838);
                ds.setUnderlineText(false);
            }
        };
        
        spannableString.setSpan(userAgreementSpan, 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, 15, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        agreementTextView.setText(spannableString);
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan onClick methods;
        // without it the spans are drawn but do not respond.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 显示用户协议确认弹窗
     */
    private void showAgreementDialog() {
        // 检查 Activity 是否已销毁
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn("LoginActivity", "Activity 已销毁，无法显示协议确认弹框");
            return;
        }
        
        // 检查是否已经显示过弹窗
        if (agreementDialog != null && agreementDialog.isVisible()) {
            return; // 弹窗已显示，避免重复显示
        }
        
        // A new dialog instance is built whenever the previous one is not visible. Confirming
        // checks the box, then refuses to continue without a network connection before calling
        // requestWechatLogin; a tap with the box already checked goes there directly with no such
        // check. Cancelling changes nothing.
        agreementDialog = AgreementConfirmDialogFragment.newInstance(new AgreementConfirmDialogFragment.AgreementConfirmListener() {
            @Override
            public void onConfirm() {
                // 用户点击同意，继续登录流程

                // 检查 Activity 是否已销毁
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "Activity 已销毁，无法执行登录");
                    return;
                }
                
                setAgreementChecked(true);
                
                // 执行登录检查
                if (!NetworkUtil.isNetworkConnected()) {
                    ToastUtil.showToast("网络异常，请检查后重试。");
                    return;
                }
                
                // 开始微信登录流程
                requestWechatLogin();
            }
            
            @Override
            public void onCancel() {
            }
        });
        
        try {
            // show can throw IllegalStateException once the activity state has been saved. The
            // failure is only logged, and agreementDialog keeps the instance that was never shown.
            agreementDialog.show(getSupportFragmentManager(), "AgreementConfirmDialog");
        } catch (IllegalStateException e) {
            AppLog.logError("LoginActivity", "显示协议确认弹框失败：" + e.getMessage());
        }
    }

    /**
     * 用户点击登录按钮
     */
    private void onLoginButtonClicked() {
        if (!agreementChecked) {
            showAgreementDialog();
        } else {
            requestWechatLogin();
        }
    }

    /**
     * 请求微信登录
     * 获取微信二维码并显示登录弹窗
     */
    private void requestWechatLogin() {
        // 检查 Activity 是否已销毁
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn("LoginActivity", "Activity 已销毁，无法执行登录");
            return;
        }
        
        // "login_click" is tracked for every tap that gets this far, including taps served from
        // preloaded QR data.
        AnalyticsUtil.trackEvent("login_click");
        // 如果当前已有预加载的二维码数据，先直接显示，不通知用户
        if (qrData != null) {
            // A preloaded or earlier fetched code is shown without a new request, and no 10-second
            // timeout is started on this path.
            showWechatQrCode(qrData);
            return;
        }

        // 每次新点击登录时重置超时标志并开始10秒超时检测
        qrTimedOut = false;
        // The flag was cleared just above and any earlier timer is removed here, so a timeout left
        // over from a previous tap cannot mark this request as failed.
        cancelQrTimeout(); // 确保没有遗留的超时任务
        startQrTimeout();

        NavApi.getInstance().getLoginQrCode(new ApiCallback<WechatQrData>() {
            @Override
            public void onSuccess(ApiResponse<WechatQrData> response) {
                // 取消超时任务
                cancelQrTimeout();
                
                // 检查 Activity 是否已销毁
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略获取二维码成功回调");
                    return;
                }
                
                // Once the 10-second timeout has fired the user has already seen a failure toast,
                // so a late success neither stores qrData nor opens the dialog.
                if (qrTimedOut) {
                    AppLog.logDebug("LoginActivity", "二维码请求已超时失败，不再弹窗");
                    return;
                }
                
                WechatQrData data = response.getData();
                // A null data field is stored as well, which makes the next tap request a new
                // code.
                qrData = data;
                
                if (data != null) {
                    showWechatQrCode(data);
                } else {
                    AppLog.logError("LoginActivity", "获取二维码数据为空");
                }
            }
            
            @Override
            public void onFailure(String error) {
                // 取消超时任务
                cancelQrTimeout();
                
                // 检查 Activity 是否已销毁
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略获取二维码失败回调");
                    return;
                }
                
                // setData_login(0) records a failed login for tracking. A failed poll sets the
                // same value, and onLoginSuccess sets 1; the server's error text is shown as a
                // toast.
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(0);
                AppLog.logError("LoginActivity", "获取二维码失败：" + error);
                ToastUtil.showToast(error);
            }
        });
    }

    /**
     * 显示微信二维码
     * 在微信登录弹窗中显示二维码
     * 
     * @param data 二维码数据
     */
    private void showWechatQrCode(WechatQrData data) {
        AppLog.logDebug("LoginActivity", "showWechatQrCode: " + data);

        // 检查 Activity 是否已销毁
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn("LoginActivity", "Activity 已销毁，无法显示微信二维码弹框");
            return;
        }
        
        // An empty image string ends here with a toast and starts no polling, because polling
        // starts only after the dialog is shown.
        if (TextUtils.isEmpty(data.getImage())) {
            ToastUtil.showToast("二维码数据为空");
            return;
        }

        // 检查是否已经显示过微信登录弹窗
        Fragment existingDialog = getSupportFragmentManager().findFragmentByTag("WechatLoginDialog");
        // The tag lookup finds a visible dialog even when the held reference was replaced or
        // cleared. The reference check below covers the instance this activity created.
        if (existingDialog != null && existingDialog.isVisible()) {
            AppLog.logDebug("LoginActivity", "微信二维码弹窗已存在且可见，不重复显示");
            return;
        }

        // 检查当前持有的弹窗是否已可见
        if (wechatLoginDialog != null && wechatLoginDialog.isAdded() && wechatLoginDialog.isVisible()) {
            AppLog.logDebug("LoginActivity", "微信二维码弹窗已存在且可见，不重复显示");
            return;
        }

        // 创建并显示微信登录弹窗
        wechatLoginDialog = WechatLoginDialogFragment.newInstance(data.getImage());
        wechatLoginDialog.setCallback(new WechatLoginDialogFragment.OnCloseListener() {
            @Override
            public void onClose() {
                stopLoginStatusCheck();
            }
        });
        
        try {
            wechatLoginDialog.show(getSupportFragmentManager(), "WechatLoginDialog");
            // Polling starts only after show returns without an exception, so a failed show leaves
            // no poll running for a dialog that is not there.
            saveLoginToken(data.getState());
        } catch (IllegalStateException e) {
            AppLog.logError("LoginActivity", "显示微信二维码弹框失败：" + e.getMessage());
        }
    }

    /**
     * 保存登录token并开始轮询登录状态
     * 
     * @param token 登录token
     */
    private void saveLoginToken(String token) {
        // 记录登录状态值和时间
        loginToken = token;
        // This start time anchors LOGIN_CHECK_TIMEOUT for the current code. Each new show of the
        // dialog resets it.
        loginStartTime = System.currentTimeMillis();

        // 启动登录状态检查
        if (statusHandler == null) {
            // Created here, before the first startLoginStatusCheck, which posts to it without a
            // null check.
            statusHandler = new Handler(Looper.getMainLooper());
        }
        startLoginStatusCheck();
    }

    /**
     * 开始登录状态检查
     * 每2秒检查一次登录状态
     */
    private void startLoginStatusCheck() {
        // 检查 Activity 状态
        if (!resumed) {
            // When the screen is not resumed, nothing is posted and statusCheckActive stays false,
            // so onResume starts the check once the screen is visible.
            AppLog.logDebug("LoginActivity", "页面不可见，不启动登录状态检查");
            return;
        }
        
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn("LoginActivity", "Activity 已销毁，停止登录状态检查");
            return;
        }
        
        // Removing the earlier task first keeps a single chain queued on the handler when a new
        // code or a resume restarts polling.
        if (statusCheckTask != null) {
            statusHandler.removeCallbacks(statusCheckTask);
        }
        
        // 标记登录状态检查为活跃状态
        statusCheckActive = true;
        
        // 创建新的检查任务
        statusCheckTask = new Runnable() {
            @Override
            public void run() {
                // 检查页面和 Activity 状态
                if (!resumed || isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "页面不可见或已销毁，停止登录状态检查");
                    stopLoginStatusCheck();
                    return;
                }
                
                // 检查是否超过超时时间
                if (System.currentTimeMillis() - loginStartTime > LOGIN_CHECK_TIMEOUT) {
                    // The timeout is checked before the dialog, so after three minutes the dialog
                    // is dismissed and a toast is shown even while it is still open.
                    handleLoginTimeout();
                    return;
                }

                // 如果登录弹窗已关闭，停止检查
                if (wechatLoginDialog == null || !wechatLoginDialog.isAdded()) {
                    // A dialog that was dismissed, or never added, ends the chain here without a
                    // network request.
                    AppLog.logDebug("LoginActivity", "登录弹框已消失，停止检查");
                    stopLoginStatusCheck();
                    return;
                }
                // A reply for a task that onResume has since replaced is dropped as well, so the
                // late reply does not post the new task a second time.
                final Runnable task = this;
                
                // One getLoginState request per run. The next run is posted only from this reply,
                // through scheduleNextLoginCheck, so any reply path that returns without
                // rescheduling ends the chain.
                NavApi.getInstance().getLoginState(loginToken, new ApiCallback<WechatLoginStateData>() {
                    @Override
                    public void onSuccess(ApiResponse<WechatLoginStateData> response) {
                        // 检查页面和 Activity 状态
                        if (!resumed || task != statusCheckTask || isFinishing() || isDestroyed()) {
                            AppLog.logWarn("LoginActivity", "页面不可见或已销毁，忽略登录状态检查成功回调");
                            return;
                        }
                        
                        if (wechatLoginDialog == null || !wechatLoginDialog.isAdded()) {
                            AppLog.logDebug("LoginActivity", "登录弹框已关闭，停止检查");
                            stopLoginStatusCheck();
                            return;
                        }
                        
                        // A reply with no data counts as "not yet" and polls again, the same as a
                        // state other than 1.
                        WechatLoginStateData stateData = response.getData();
                        if (stateData != null) {
                            // Tracked only for state 1, the one handleLoginState takes as success.
                            if (stateData.getState() == 1) {
                                AnalyticsUtil.trackEvent("login_success");
                            }
                            handleLoginState(stateData);
                        } else {
                            // 没有数据时安排下一次检查
                            scheduleNextLoginCheck();
                        }
                    }
                    
                    @Override
                    public void onFailure(String error) {
                        // 检查页面和 Activity 状态
                        if (!resumed || task != statusCheckTask || isFinishing() || isDestroyed()) {
                            AppLog.logWarn("LoginActivity", "页面不可见或已销毁，忽略登录状态检查失败回调");
                            return;
                        }
                        
                        // A failed request is tracked and shown, yet polling continues while the
                        // dialog is added. qrData is dropped so that a later tap fetches a new
                        // code instead of reusing this one.
                        DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(0);
                        ToastUtil.showToast(error);
                        AnalyticsUtil.trackEvent("login_fail");
                        // 接口异常时清空二维码数据，下次点击登录时重新获取
                        qrData = null;
                        // 请求失败时也要安排下一次检查（如果弹窗还在显示）
                        if (wechatLoginDialog != null && wechatLoginDialog.isAdded()) {
                            scheduleNextLoginCheck();
                        } else {
                            stopLoginStatusCheck();
                        }
                    }
                });
            }
        };
        
        // 开始第一次检查
        statusHandler.post(statusCheckTask);
        AppLog.logDebug("LoginActivity", "启动登录状态检查，页面可见");
    }

    /**
     * 安排下一次登录状态检查
     * 只有在登录弹窗还在显示时才安排下一次检查
     */
    private void scheduleNextLoginCheck() {
        // 检查 Activity 状态
        if (!resumed || isFinishing() || isDestroyed()) {
            // Checking resumed here as well keeps a reply that arrives just after onPause from
            // posting the task again.
            AppLog.logDebug("LoginActivity", "页面不可见，不安排下一次检查");
            return;
        }
        
        if (wechatLoginDialog != null && wechatLoginDialog.isAdded()) {
            // Re-posts statusCheckTask itself, so the chain stays one runnable and
            // stopLoginStatusCheck can cancel it with a single removeCallbacks.
            if (statusHandler != null && statusCheckTask != null) {
                statusHandler.postDelayed(statusCheckTask, LOGIN_CHECK_INTERVAL);
                AppLog.logDebug("LoginActivity", "安排下一次检查，间隔 " + LOGIN_CHECK_INTERVAL + "ms");
            }
        } else {
            AppLog.logDebug("LoginActivity", "登录弹框已关闭，不安排下一次检查");
        }
    }

    /**
     * 处理登录状态
     * 根据登录状态决定下一步操作
     * 
     * @param stateData 登录状态数据
     */
    private void handleLoginState(WechatLoginStateData stateData) {
        // 检查 Activity 状态
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        // Only state 1 counts as success. Any other value, such as 0 or 2, keeps polling until the
        // three-minute timeout.
        int state = stateData.getState();
        if (state == 1) {
            // 登录成功，停止检查并处理登录成功逻辑
            stopLoginStatusCheck();
            // Polling stops before the success work, so no further request for the same token goes
            // out while user info is fetched.
            onLoginSuccess(stateData);
        } else {
            // 尚未登录成功，安排下一次检查
            scheduleNextLoginCheck();
        }
    }

    /**
     * 处理登录超时
     * 停止轮询并关闭登录弹窗
     */
    private void handleLoginTimeout() {
        // Polling stops first, even when the activity is finishing, so the handler holds no more
        // posts of the task.
        stopLoginStatusCheck();
        
        // 检查 Activity 是否已销毁
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        // The toast appears only while the screen is visible, but the dialog is dismissed and its
        // reference cleared in either case.
        if (resumed) {
            ToastUtil.showToast("登录超时，请重试");
        }
        dismissWechatLoginDialog();
    }

    /**
     * 停止登录状态检查
     */
    private void stopLoginStatusCheck() {
        // removeCallbacks drops only pending runs. A getLoginState request already sent still
        // replies, and the checks in its callback decide whether to reschedule.
        if (statusHandler != null && statusCheckTask != null) {
            statusHandler.removeCallbacks(statusCheckTask);
        }
        statusCheckActive = false; // 标记登录状态检查为非活跃状态
        AppLog.logDebug("LoginActivity", "停止登录状态检查");
    }

    /**
     * 移除二维码请求超时处理
     */
    private void cancelQrTimeout() {
        // Nulling the task is also the marker that no timeout is pending.
        if (qrTimeoutHandler != null && qrTimeoutTask != null) {
            qrTimeoutHandler.removeCallbacks(qrTimeoutTask);
            qrTimeoutTask = null;
            AppLog.logDebug("LoginActivity", "取消二维码请求10秒超时检测");
        }
    }

    /**
     * 启动二维码请求超时处理
     */
    private void startQrTimeout() {
        // Removes any earlier timer first, so one 10-second timer exists at a time.
        cancelQrTimeout();
        qrTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // The flag makes the timeout act once per request; requestWechatLogin clears it
                // before the next request.
                if (!qrTimedOut) {
                    qrTimedOut = true;
                    AppLog.logWarn("LoginActivity", "二维码请求10秒超时，记录失败状态");
                    if (!isFinishing() && !isDestroyed()) {
                        ToastUtil.showToast("网络异常，请检查后重试。");
                    }
                }
            }
        };
        // Depends on qrTimeoutHandler, which onCreate creates only after bindViews and
        // setupListeners have completed.
        qrTimeoutHandler.postDelayed(qrTimeoutTask, QR_TIMEOUT_MS);
        AppLog.logDebug("LoginActivity", "启动二维码请求10秒超时检测");
    }

    /**
     * 设置协议勾选状态
     * 
     * @param checked 是否勾选
     */
    private void setAgreementChecked(boolean checked) {
        // The flag is set even when the view is null, so the login flow follows the flag rather
        // than the image.
        agreementChecked = checked;
        if (agreementCheckView != null) {
            agreementCheckView.setImageResource(checked ? R.mipmap.icon_checkbox_select : R.mipmap.icon_checkbox_normal);
        }
    }

    /**
     * 关闭用户协议确认弹窗
     */
    private void dismissAgreementDialog() {
        if (agreementDialog == null) {
            return;
        }

        // The finally block clears agreementDialog on every path after the null check, including
        // the early return and caught exceptions, so the next showAgreementDialog builds a new
        // dialog.
        try {
            // 检查 Activity 是否已销毁
            if (isFinishing() || isDestroyed()) {
                // While finishing or destroyed, the dialog is looked up by its tag instead of the
                // held reference, and an IllegalStateException from the fragment manager is logged
                // and ignored.
                try {
                    // 尝试通过 FragmentManager 来关闭弹框
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("AgreementConfirmDialog");
                    if (fragment != null && fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).dismiss();
                    }
                } catch (IllegalStateException e) {
                    // FragmentManager 已销毁，忽略错误
                    AppLog.logDebug("LoginActivity", "FragmentManager 已无效，Fragment 将被自动清理");
                }
                return;
            }
            
            // 检查 Fragment 状态
            if (agreementDialog.isAdded()) {
                // The isAdded check skips dismiss for a dialog whose show failed or which is no
                // longer attached.
                agreementDialog.dismiss();
            }
        } catch (IllegalStateException e) {
            // Fragment 已与 FragmentManager 分离，忽略错误
            AppLog.logDebug("LoginActivity", "Fragment 已与 FragmentManager 分离，无需关闭");
        } catch (Exception e) {
            AppLog.logError("LoginActivity", "关闭协议确认弹窗失败：" + e.getMessage());
        } finally {
            agreementDialog = null;
        }
    }

    /**
     * 关闭微信登录弹窗
     */
    private void dismissWechatLoginDialog() {
        if (wechatLoginDialog == null) {
            return;
        }

        // Same steps as dismissAgreementDialog, for the QR dialog. Clearing wechatLoginDialog in
        // finally is what makes later poll checks and onResume see that no dialog is attached.
        try {
            // 检查 Activity 是否已销毁
            if (isFinishing() || isDestroyed()) {
                try {
                    // 尝试通过 FragmentManager 来关闭弹框
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("WechatLoginDialog");
                    if (fragment != null && fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).dismiss();
                    }
                } catch (IllegalStateException e) {
                    // FragmentManager 已销毁，忽略错误
                    AppLog.logDebug("LoginActivity", "FragmentManager 已无效，Fragment 将被自动清理");
                }
                return;
            }
            
            // 检查 Fragment 状态
            if (wechatLoginDialog.isAdded()) {
                wechatLoginDialog.dismiss();
            }
        } catch (IllegalStateException e) {
            // Fragment 已与 FragmentManager 分离，忽略错误
            AppLog.logDebug("LoginActivity", "Fragment 已与 FragmentManager 分离，无需关闭");
        } catch (Exception e) {
            AppLog.logError("LoginActivity", "关闭微信登录弹窗失败：" + e.getMessage());
        } finally {
            wechatLoginDialog = null;
        }
    }

    /**
     * 处理登录成功
     * 保存授权信息并获取用户信息
     * 
     * @param stateData 登录状态数据
     */
    private void onLoginSuccess(WechatLoginStateData stateData) {
        // 检查 Activity 状态
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        AppLog.logDebug("LoginActivity", "onLoginSuccess");
        // The used code is discarded so no later tap in this activity shows it again.
        qrData = null; // 清空二维码数据

        // 保存授权信息
        SpHelper.putString("user", "user_authorization", stateData.getAuthorization());

        // 处理设备ID
        String deviceId = stateData.getDevice_id();
        // 清空激活参数
        SpHelper.clearTable("active");

        // The server device id arrives as a string: "12345" is stored as 12345L, a non-numeric
        // value such as "abc" stores 0L, and an empty or null value leaves the stored id as it
        // was. The "active" table has been cleared in every case by this point.
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                long deviceIdLong = Long.parseLong(deviceId);
                SpHelper.putLong("device", "device_id_service", deviceIdLong);
            } catch (NumberFormatException e) {
                AppLog.logError("LoginActivity", "解析device_id失败：" + deviceId);
                SpHelper.putLong("device", "device_id_service", 0L);
            }
        }

        // 数据埋点
        DataTrackingManager.companion.getInstance().getTrackingBean().setData_login(1);

        // 获取用户信息
        VipManager.getInstance().fetchUserInfo(new Function1<UserInfoData, Unit>() {
            @Override
            public Unit invoke(UserInfoData userInfo) {
                // The settings request, and through it the move to MainActivity, happens only when
                // user info comes back. On null the user stays on this screen with a toast.
                if (userInfo != null) {
                    requestUserSettings();
                } else {
                    ToastUtil.showToast("获取用户信息失败，请重试");
                }
                return null;
            }
        });
    }

    /**
     * 同步服务端时间
     * 在页面创建时调用
     */
    private void syncServiceTime() {
        // Both outcomes of syncTimeRetry trigger preloadWechatQrCode, so the QR preload waits for
        // time sync. If the activity is finishing or destroyed when the reply arrives, no preload
        // is made.
        NavApi.getInstance().syncTimeRetry(
            new ApiCallback<TimeSyncData>() {
                @Override
                public void onSuccess(ApiResponse<TimeSyncData> response) {
                    // 检查 Activity 状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略时间校准成功回调");
                        return;
                    }
                    
                    TimeSyncData timeData = response.getData();
                    // A reply without data skips the clock update but still goes on to the
                    // preload.
                    if (timeData != null) {
                        long serviceTime = timeData.getTime();
                        DeviceInfo.syncServerTime(serviceTime);
                        AppLog.logDebug("LoginActivity", "时间校准成功");
                    }
                    // 时间同步无论成功失败都要继续，不阻止用户登录
                    // 时间同步完成后预请求微信二维码
                    preloadWechatQrCode();
                }

                @Override
                public void onFailure(String error) {
                    // 检查 Activity 状态
                    if (isFinishing() || isDestroyed()) {
                        AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略时间校准失败回调");
                        return;
                    }
                    
                    ToastUtil.showToast(error);
                    AppLog.logError("LoginActivity", "requestServiceTime() onFailure: " + error);
                    // 时间同步无论成功失败都要继续，不阻止用户登录
                    // 时间同步失败后预请求微信二维码
                    preloadWechatQrCode();
                }
            }
        );
    }

    /**
     * 弹帮助弹框
     */
    private void showHelpDialog() {
        // 检查 Activity 状态
        if (isFinishing()) {
            // Only isFinishing is checked here. The tag lookup stops a second help dialog while
            // one is visible, and the dialog is added through a plain transaction commit under
            // that same tag.
            return;
        }
        
        // 检查是否已经显示过帮助弹窗
        Fragment existingHelpDialog = getSupportFragmentManager().findFragmentByTag("helpDialog");
        if (existingHelpDialog != null && existingHelpDialog.isVisible()) {
            return; // 弹窗已显示，避免重复显示
        }
        
        WxShareDialog helpDialog = new WxShareDialog(null);
        getSupportFragmentManager().beginTransaction()
                .add(helpDialog, "helpDialog")
                .commit();
    }

    /**
     * 显示在其它地方登录被踢弹窗
     */
    private void showKickOutDialog() {
        // 检查是否已经显示过被踢弹窗
        Fragment existingKickoutDialog = getSupportFragmentManager().findFragmentByTag("login_kickout_dialog");
        if (existingKickoutDialog != null && existingKickoutDialog.isVisible()) {
            AppLog.logDebug("LoginActivity", "登录被踢弹窗已存在且可见，不重复显示");
            return; // 弹窗已显示，避免重复显示
        }
        
        // Reached only from the delayed runnable in handleStartupExtras, after its finishing and
        // destroyed check.
        LoginKickOutDialog dialog = new LoginKickOutDialog();
        getSupportFragmentManager().beginTransaction()
                .add(dialog, "login_kickout_dialog")
                .commit();
    }

    /**
     * 显示注销成功弹窗
     */
    private void showLogoffSuccessDialog() {
        // Any exception while showing is caught and logged, so a failure here does not escape into
        // the delayed startup runnable that calls this.
        try {
            // 检查是否已经显示过注销成功弹窗
            Fragment existingLogoffDialog = getSupportFragmentManager().findFragmentByTag("logoff_success_dialog");
            if (existingLogoffDialog != null && existingLogoffDialog.isVisible()) {
                AppLog.logDebug("LoginActivity", "注销成功弹窗已存在且可见，不重复显示");
                return;
            }
            
            LogoffSuccessDialogFragment dialog = new LogoffSuccessDialogFragment();
            dialog.show(getSupportFragmentManager(), "logoff_success_dialog");
        } catch (Exception e) {
            // 记录错误日志
            AppLog.logError("LoginActivity", "显示注销成功弹窗时出错", e);
        }
    }

    /**
     * 请求用户配置信息
     */
    private void requestUserSettings() {
        NavApi.getInstance().getSettings(
            new ApiCallback<UserSettingsData>() {
                @Override
                public void onSuccess(ApiResponse<UserSettingsData> response) {
                    // 检查 Activity 状态
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    
                    UserSettingsData settingsData = response.getData();
                    // The settings are stored as JSON in the "device" table before validation. The
                    // UserSettingsManager cache is cleared only for settings that isValidSettings
                    // accepts.
                    if (settingsData != null) {
                        // 存储用户配置信息
                        SpHelper.putString("device", "device_settings_service",
                            JsonUtil.toJson(settingsData));
                        AppLog.logDebug("LoginActivity", "获取配置信息成功");
                        if (UserSettingsManager.getInstance().isValidSettings(settingsData)) {
                            UserSettingsManager.getInstance().clearCache();
                            AppLog.logDebug("LoginActivity", "获取用户配置信息成功");
                        }
                    } else {
                        AppLog.logWarn("LoginActivity", "获取配置信息为空");
                    }
                    // 无论成功失败都要跳转主页面
                    gotoMainActivity();
                }

                @Override
                public void onFailure(String error) {
                    // 检查 Activity 状态
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // A failed settings request is only logged; login still ends in MainActivity
                    // unless the activity is finishing or destroyed.
                    AppLog.logError("LoginActivity", "获取用户配置信息失败：" + error);
                    // 请求失败也要跳转主页面
                    gotoMainActivity();
                }
            }
        );
    }

    /**
     * 跳转到主页面
     */
    private void gotoMainActivity() {
        AppLog.logDebug("LoginActivity", "gotoMainActivity");
        // 跳转到主页面
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // The launch is marked with "from"="login", and finish() takes this screen off the back
        // stack.
        intent.putExtra("from", "login");
        startActivity(intent);
        finish();
    }

    // ==================== 生命周期和其他方法 ====================
    
    @Override
    public void onResume() {
        super.onResume();

        // Set before the restart below, because startLoginStatusCheck returns early when resumed
        // is false.
        resumed = true;

        // 页面重新可见时，如果登录弹窗还在显示，重新开始检查
        if (wechatLoginDialog != null && wechatLoginDialog.isAdded() && !wechatLoginDialog.isRemoving()) {
            // A chain stopped by onPause restarts only if the QR dialog is still added, is not
            // being removed, and polling is not already active, so a resume does not start a
            // second chain.
            if (!statusCheckActive) {
                AppLog.logDebug("LoginActivity", "页面恢复，重新开始登录状态检查");
                startLoginStatusCheck();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // 页面不可见时立即停止登录状态检查
        resumed = false;
        // resumed is cleared first, so a poll reply still in flight drops itself instead of
        // rescheduling.
        if (statusCheckActive) {
            AppLog.logDebug("LoginActivity", "页面不可见，暂停登录状态检查");
            stopLoginStatusCheck();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 标记页面不可见，防止回调继续执行
        resumed = false;
        
        // 停止所有定时器和轮询
        stopLoginStatusCheck();
        // Both timers are removed before the dialogs are dismissed, so no queued poll or timeout
        // runs after the screen is destroyed.
        cancelQrTimeout();
        
        // 关闭所有弹窗
        dismissWechatLoginDialog();
        dismissAgreementDialog();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_wechat_login) {
            // ClickThrottle.allowViewClickWithin with a 2000 ms window decides whether a repeat
            // tap on this view is dropped; only allowed taps reach onLoginButtonClicked.
            if (!ClickThrottle.allowViewClickWithin(v, 2000)) {
                return;
            }
            onLoginButtonClicked();
        } else if (id == R.id.iv_agreement) {
            // The flag is toggled here, and setAgreementChecked writes the same value back while
            // redrawing the checkbox image.
            agreementChecked = !agreementChecked;
            setAgreementChecked(agreementChecked);
        }
    }

    /**
     * 预请求微信二维码
     * 在时间同步结束后调用，预先获取二维码数据
     * 不显示二维码，只存储数据供后续使用
     */
    private void preloadWechatQrCode() {
        // A separate getLoginQrCode call from the one in requestWechatLogin. It has no timeout,
        // never shows the dialog, and on success replaces qrData with whatever came back, null
        // included.
        NavApi.getInstance().getLoginQrCode(new ApiCallback<WechatQrData>() {
            @Override
            public void onSuccess(ApiResponse<WechatQrData> response) {
                // 检查 Activity 状态
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略预请求二维码成功回调");
                    return;
                }
                
                // 预加载的二维码数据（用于后续可能的显示）
                qrData = response.getData();
                AppLog.logDebug("LoginActivity", "预请求二维码成功");
                // 注意：此处不显示二维码，只存储数据供后续使用
            }

            @Override
            public void onFailure(String error) {
                // 检查 Activity 状态
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn("LoginActivity", "Activity 已销毁，忽略预请求二维码失败回调");
                    return;
                }
                
                AppLog.logError("LoginActivity", "requestWechatQrCode() onFailure: " + error);
                // A failure shows a network toast at startup even before any tap. qrData keeps its
                // previous value, so while it is null the first tap requests a code again.
                ToastUtil.showToast("网络异常，请检查后重试。");
                // 预请求失败时，后续点击登录时会重新请求
            }
        });
    }

    /**
     * 处理安全区域边距
     * 延迟重新设置沉浸式全屏标志
     * 
     * @param view 目标视图
     * @param insets 安全区域边距
     * @return 处理结果
     */
    private WindowInsetsCompat applyFullscreenInsets(View view, WindowInsetsCompat insets) {
        // Every insets dispatch schedules a reset of the immersive full-screen flags on the decor
        // view 300 ms later, skipped if the activity is finishing by then.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }, 300);
        // The listener replaces helpView's own insets handling, and returning CONSUMED reports
        // that no insets remain to pass on.
        return WindowInsetsCompat.CONSUMED;
    }
}
