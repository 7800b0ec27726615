/*
 * Shows the user's cached nickname and avatar, opens the logoff screen, and lets the user sync
 * their profile by scanning a WeChat QR code. onCreate preloads a QR so that tapping the nickname
 * row can show it at once; otherwise a request runs with a 10-second timeout flag. Showing the
 * dialog starts a poll of syncLoginState every 2 seconds, using the QR's state as the ticket, for
 * up to 3 minutes. State 1 closes the dialog, fetches the profile, stores it in SP and redraws the
 * screen; state 2 loads a new QR into the open dialog. qrData, syncDialog, loginTicket and the two
 * Handlers are shared across these steps, and onStop/onDestroy stop polling and close the dialog.
 */
package com.aldanix.nav.feature.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.widget.CommTitleBarView;

import app.api.ApiCallback;
import app.api.NavApi;
import app.main.FullscreenActivity;
import app.util.AnalyticsUtil;
import app.util.AppLog;
import app.util.ClickThrottle;
import app.util.JsonUtil;
import app.util.NetworkUtil;
import app.util.SpHelper;
import app.util.ToastUtil;
import app.util.UserInfoDisplayUtil;

/**
 * Both the nickname and the logoff rows route to onClick; a click from any other view returns
 * without tracking an event.
 */
public class AccountManagementActivity extends FullscreenActivity implements View.OnClickListener {
    private CommTitleBarView titleBar;
    private LinearLayout nicknameLayout;
    private LinearLayout logoffLayout;
    private TextView nicknameView;
    private ImageView avatarView;
    /** 微信同步二维码弹框，关闭时由弹框处调用 callback 停止轮询 */
    private WechatSyncInfoDialogFragment syncDialog;
    /** 微信二维码数据（微信同步：显示 image 与 state，轮询时 state 作为 ticket） */
    private WechatQrData qrData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        bindViews();
        bindListeners();
        showCachedUserInfo();
        // Created after the views are bound and before any QR request, because startQrTimeout
        // posts to this handler without a null check; cancelQrTimeout does check it.
        mainHandler = new Handler(Looper.getMainLooper());
        // Fills qrData in the background with no network check and no timeout; a null response
        // body also overwrites qrData with null.
        preloadWechatQr();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopStatePolling();
        cancelQrTimeout();
        dismissSyncDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling and closes the dialog but keeps qrData and any pending 10-second timeout,
        // so a later click reuses the same QR and the timeout toast can still appear while the
        // activity is only stopped.
        stopStatePolling();
        dismissSyncDialog();
    }

    private void bindViews() {
        titleBar = findViewById(R.id.comm_title_bar);
        nicknameLayout = findViewById(R.id.ll_nickname);
        logoffLayout = findViewById(R.id.ll_logoff);
        nicknameView = findViewById(R.id.tv_nickname);
        avatarView = findViewById(R.id.iv_avatar);
        // 设置头像长按事件
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 跳转到域名页面
                Intent intent = new Intent(AccountManagementActivity.this, DomainActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    private void bindListeners() {
        titleBar.setOnBackClickListener(v -> onBackClick(v));
        nicknameLayout.setOnClickListener(this);
        logoffLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String event;
        if (v == nicknameLayout) {
            // A second tap on the same row within 2000 ms returns here, so neither a QR request
            // nor the analytics event happens.
            if (!ClickThrottle.allowViewClickWithin(v, 2000L)) {
                return;
            }
            requestWechatQr();
            event = "user_info_click";
        } else {
            if (v != logoffLayout) {
                return;
            }
            Intent intent = new Intent(this, LogoffAccountActivity.class);
            startActivity(intent);
            event = "user_info_logoff";
        }
        // Reached only from the two handled rows, with the event name chosen by the branch taken.
        AnalyticsUtil.trackEvent(event);
    }

    private void onBackClick(View v) {
        finish();
    }

    /** 从 SP 展示缓存用户信息（昵称 + 头像） */
    private void showCachedUserInfo() {
        // With no stored entry the default "" gives a null userInfo, and UserInfoDisplayUtil
        // decides how an empty profile is drawn.
        String json = SpHelper.getString("user", "user_info", "");
        UserInfoData userInfo = TextUtils.isEmpty(json) ? null : JsonUtil.fromJson(json, UserInfoData.class);
        UserInfoDisplayUtil.updateUserInfo(nicknameView, avatarView, userInfo);
    }

    /** 微信同步成功：关闭弹框、拉取并持久化用户信息、刷新本页展示 */
    private void onSyncSuccess() {
        // Runs from asynchronous poll callbacks, so the activity may already be going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Clearing qrData below makes the next click request a new QR instead of reopening the one
        // just scanned.
        AppLog.logDebug(TAG, "onSyncSuccess");
        // 1.关闭同步弹框
        dismissSyncDialog();
        // 2.清除二维码缓存
        qrData = null;
        // 3.获取用户信息
        fetchUserInfo();
    }

    /** 获取用户信息并持久化，成功后刷新本页展示 */
    private void fetchUserInfo() {
        // On success with non-null data, the profile is written under the same "user"/"user_info"
        // key that showCachedUserInfo reads and is then redrawn from that stored copy. A null body
        // shows no toast and changes nothing.
        NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> response) {
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取用户信息成功回调");
                    return;
                }
                UserInfoData data = response.getData();
                if (data != null) {
                    SpHelper.putString("user", "user_info", JsonUtil.toJson(data));
                    showCachedUserInfo();
                    MainActivity.postEmptyUserInfo();
                    ToastUtil.showToast("同步成功");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取用户信息失败回调");
                    return;
                }
                AppLog.logError(TAG, "获取用户信息失败：" + errorMessage);
            }
        });
    }

    /** 10 秒超时检测 Handler */
    private Handler mainHandler;

    /** 10 秒超时检测 Runnable */
    private Runnable timeoutRunnable;

    /** 请求是否已超时失败 */
    private boolean qrTimedOut = false;

    /**
     * 点击微信同步时由用户触发：请求二维码。
     */
    private void requestWechatQr() {
        // 0.若网络未连接，则弹吐司【网络异常，请检查后重试。】，结束
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtil.showToast("网络异常，请检查后重试。");
            return;
        }
        // 0.若 Activity 已销毁，则直接返回
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，无法请求二维码");
            return;
        }
        // 0.若qrData不为空，则直接显示二维码，结束
        if (qrData != null) {
            // The cached QR is shown without starting the timeout; its image is not checked here,
            // because showQrDialog toasts when the image is empty.
            showQrDialog(qrData);
            return;
        }
        // 0.重置超时标志并启动新的超时检测
        qrTimedOut = false;
        // Clearing the flag first means a timeout from an earlier request cannot block this
        // response.
        cancelQrTimeout();
        // The timeout only sets a flag and toasts; it does not cancel the network call. Example:
        // if the response arrives at 12 s, the flag was set at 10 s, so onSuccess drops the data,
        // qrData stays null and the next click requests again.
        startQrTimeout();
        // 1.获取二维码图片
        NavApi.getInstance().getSyncQrCode(new ApiCallback<WechatQrData>() {
            @Override
            public void onSuccess(ApiResponse<WechatQrData> response) {
                // Cancelled before any guard so that the 10-second runnable cannot fire after a
                // response has already arrived.
                cancelQrTimeout();
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取二维码成功回调");
                    return;
                }
                // 若已超时失败，不再弹窗
                if (qrTimedOut) {
                    AppLog.logDebug(TAG, "二维码请求已超时失败，不再弹窗");
                    return;
                }
                // Storing the data caches it for later clicks even if showing the dialog fails; a
                // null body leaves qrData null, so the next click requests again.
                qrData = response.getData();
                if (qrData != null) {
                    showQrDialog(qrData);
                } else {
                    AppLog.logError(TAG, "获取二维码数据为空");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // qrTimedOut is not checked on this path, so a failure that arrives after the
                // timeout shows the network toast a second time.
                cancelQrTimeout();
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取二维码失败回调");
                    return;
                }
                AppLog.logError(TAG, "获取二维码失败：" + errorMessage);
                ToastUtil.showToast("网络异常，请检查后重试。");
            }
        });
    }

    /** 重新获取二维码并更新弹框（扫码账号与登录账号不一致时调用） */
    private void refreshWechatQr() {
        // 0.若网络未连接，则弹吐司【网络异常，请检查后重试。】，结束
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtil.showToast("网络异常，请检查后重试。");
            return;
        }
        // 0.若 Activity 已销毁，则直接返回
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，无法请求二维码");
            return;
        }
        // 0.取 fragment，若弹框不存在或者未显示，则结束
        Fragment fragment = syncDialog;
        // The refresh pushes a new image into the existing dialog rather than opening one, so it
        // needs that dialog to be attached and visible.
        if (fragment == null || !fragment.isAdded() || !fragment.isVisible()) {
            AppLog.logWarn(TAG, "二维码弹框不存在或不可见，无法更新");
            return;
        }
        // 0.清除qrData，重置超时标志
        qrData = null;
        // qrData was cleared just above, so if this request fails the next click fetches a new QR
        // instead of showing the one that was scanned with the wrong account.
        qrTimedOut = false;
        cancelQrTimeout();
        startQrTimeout();
        // 1.重新获取二维码图片
        NavApi.getInstance().getSyncQrCode(new ApiCallback<WechatQrData>() {
            @Override
            public void onSuccess(ApiResponse<WechatQrData> response) {
                cancelQrTimeout();
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取二维码成功回调");
                    return;
                }
                // 若已超时失败，不再更新
                if (qrTimedOut) {
                    AppLog.logDebug(TAG, "二维码请求已超时失败，不再更新");
                    return;
                }
                // The new QR stays cached even if the dialog closed during the request. Polling
                // restarts only while the dialog is still visible, and it then uses the new state
                // as its ticket.
                qrData = response.getData();
                // 3.更新成功，设置二维码图片并启动轮询
                if (qrData != null && !TextUtils.isEmpty(qrData.getImage())) {
                    // 再次检查弹框状态
                    if (syncDialog != null && syncDialog.isAdded() && syncDialog.isVisible()) {
                        syncDialog.updateQrCode(qrData.getImage());
                        // startPolling resets startTimeMillis, so the new QR gets a fresh 3-minute
                        // window.
                        startPolling(qrData.getState());
                        AppLog.logDebug(TAG, "二维码图片已更新，继续检查同步状态");
                    }
                } else {
                    AppLog.logError(TAG, "获取二维码数据为空");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                cancelQrTimeout();
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略获取二维码失败回调");
                    return;
                }
                AppLog.logError(TAG, "重新获取二维码失败：" + errorMessage);
                ToastUtil.showToast("网络异常，请检查后重试。");
            }
        });
    }

    /**
     * 预请求微信二维码接口，用于点击时直接展示
     */
    private void preloadWechatQr() {
        // A result here can also land after a click-triggered request has stored its own data, and
        // whichever response arrives last wins.
        NavApi.getInstance().getSyncQrCode(new ApiCallback<WechatQrData>() {
            @Override
            public void onSuccess(ApiResponse<WechatQrData> response) {
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略预请求二维码成功回调");
                    return;
                }
                qrData = response.getData();
                AppLog.logDebug(TAG, "预请求二维码成功");
            }
            @Override
            public void onFailure(String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，忽略预请求二维码失败回调");
                    return;
                }
                AppLog.logError(TAG, "requestWechatQrCodeForInfoPreload() onFailure: " + errorMessage);
            }
        });
    }

    private static final String TAG = "AccountManagementActivity";

    /** 显示微信同步二维码弹框（WechatSyncInfoDialogFragment），关闭时由弹框 callback 停止轮询 */
    private void showQrDialog(WechatQrData data) {
        AppLog.logDebug(TAG, "showWechatQrCode: " + data);
        // 0.若 Activity 已销毁，无法显示弹框
        if (isFinishing() || isDestroyed()) {
            AppLog.logWarn(TAG, "Activity 已销毁，无法显示微信二维码弹框");
            return;
        }
        // 2.检查二维码图片数据
        if (!TextUtils.isEmpty(data.getImage())) {
            // 检查是否已经有 Fragment 显示（使用 TAG 检查）
            Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("WechatSyncInfoDialog");
            // Checks both the FragmentManager by tag and the field, and returns if either shows a
            // visible dialog, so polling is not restarted for a dialog that is already open.
            if (existingFragment != null && existingFragment.isVisible()) {
                AppLog.logDebug(TAG, "微信二维码弹框已存在且可见，不重复显示");
                return;
            }
            // 检查实例变量
            if (syncDialog != null && syncDialog.isAdded() && syncDialog.isVisible()) {
                AppLog.logDebug(TAG, "微信二维码弹框已存在且可见，不重复显示");
                return;
            }
            // 创建新实例并显示
            syncDialog = WechatSyncInfoDialogFragment.newInstance(data.getImage());
            syncDialog.setCallback(new WechatSyncInfoDialogFragment.OnCloseListener() {
                @Override
                public void onClose() {
                    stopStatePolling();
                }
            });
            try {
                // show can throw IllegalStateException once the activity state is saved; polling
                // follows in the same try, so it starts only if show returned normally.
                syncDialog.show(getSupportFragmentManager(), "WechatSyncInfoDialog");
                startPolling(data.getState());
            } catch (IllegalStateException e) {
                AppLog.logError(TAG, "显示微信二维码弹框失败：" + e.getMessage());
            }
        } else {
            ToastUtil.showToast("二维码数据为空");
        }
    }

    /** 启动二维码请求10秒超时检测 */
    private void startQrTimeout() {
        cancelQrTimeout();
        // Runs at most once per request because of the flag check, and it only toasts when the
        // activity is not finishing or destroyed.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (qrTimedOut) {
                    return;
                }
                qrTimedOut = true;
                AppLog.logWarn(TAG, "二维码请求10秒超时，记录失败状态");
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtil.showToast("网络异常，请检查后重试。");
                }
            }
        };
        // Fires 10000 ms later on the main looper unless cancelQrTimeout removes it first.
        mainHandler.postDelayed(timeoutRunnable, 10000L);
        AppLog.logDebug(TAG, "启动二维码请求10秒超时检测");
    }

    /** 取消二维码请求超时检测 */
    private void cancelQrTimeout() {
        if (mainHandler != null && timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            // Nulling the runnable makes repeated cancels no-ops, which lets callbacks and
            // onDestroy call cancel freely.
            timeoutRunnable = null;
            AppLog.logDebug(TAG, "取消二维码请求10秒超时检测");
        }
    }

    // ---------- 微信同步：轮询 ----------

    private static final long POLL_INTERVAL_MS = 2000L;
    /**
     * 180000 ms is 3 minutes; at a 2000 ms interval that allows at most about 90 status checks,
     * fewer when requests are slow.
     */
    private static final long POLL_TIMEOUT_MS = 180_000L;
    private Handler pollHandler;
    private Runnable pollRunnable;
    private long startTimeMillis;
    /** 轮询唯一标识，来自二维码数据的 state，同步状态时作为 ticket 调用后台 */
    private String loginTicket;

    /** 启动轮询，每 2 秒查询同步状态，直至 state==1 或 3 分钟超时。 */
    private void startPolling(String state) {
        // The runnable reads the ticket from this field, so a refreshed QR switches the ticket for
        // later requests.
        loginTicket = state;
        startTimeMillis = System.currentTimeMillis();
        if (pollHandler == null) {
            pollHandler = new Handler(Looper.getMainLooper());
        }
        startStatePolling();
    }

    private void startStatePolling() {
        // Removes the previous runnable so that only one queued poll chain remains when polling is
        // restarted for a new QR.
        if (pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查 Activity 状态
                if (isFinishing() || isDestroyed()) {
                    AppLog.logWarn(TAG, "Activity 已销毁，停止同步状态检查");
                    stopStatePolling();
                    return;
                }

                // The elapsed time is checked before each request. Example: a run at 180.5 s after
                // startPolling goes to onPollTimeout instead of querying.
                if (System.currentTimeMillis() - startTimeMillis > POLL_TIMEOUT_MS) {
                    onPollTimeout();
                    return;
                }
                // 再次检查弹框状态（可能已关闭）
                if (syncDialog == null) {
                    return;
                }

                // Each run sends one request and the next run is scheduled only from its callback,
                // so checks are spaced 2 s after each response rather than at a fixed rate.
                NavApi.getInstance().syncLoginState(loginTicket, new ApiCallback<WechatLoginStateData>() {
                    @Override
                    public void onSuccess(ApiResponse<WechatLoginStateData> response) {
                        if (isFinishing() || isDestroyed()) {
                            AppLog.logWarn(TAG, "Activity 已销毁，忽略同步状态检查成功回调");
                            return;
                        }
                        WechatLoginStateData data = response.getData();
                        // A null body or a failure schedules another check, so network errors
                        // never end polling; only a result, a closed dialog or the 3-minute limit
                        // does.
                        if (data != null) {
                            handleLoginState(data);
                        } else {
                            schedulePoll();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        if (isFinishing() || isDestroyed()) {
                            AppLog.logWarn(TAG, "Activity 已销毁，忽略同步状态检查失败回调");
                            return;
                        }
                        schedulePoll();
                    }
                });
            }
        };
        // Posted with no delay, so the first status check happens right after the dialog is shown.
        pollHandler.post(pollRunnable);
    }

    private void stopStatePolling() {
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        // Clearing the ticket marks that no sync is in progress.
        loginTicket = null;
    }

    private void schedulePoll() {
        // Reposts the same runnable after 2 s; does nothing if polling was never started.
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    private void handleLoginState(WechatLoginStateData data) {
        // 检查 Activity 状态
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 1 means synced, 0 waiting for a scan and 2 a different account; any other value keeps
        // polling.
        if (data.getState() == 1) {
            stopStatePolling();
            onSyncSuccess();
        } else if (data.getState() == 0) {
            schedulePoll();
        } else if (data.getState() == 2) {
            ToastUtil.showToast("扫码账号与登录账号不一致，无法同步");
            // Polling stops before the refresh, and it restarts only if refreshWechatQr succeeds
            // with the dialog still visible; if the refresh returns early, polling stays stopped.
            stopStatePolling();
            refreshWechatQr(); // 重新获取二维码并更新弹框
        } else {
            // 其他状态继续轮询
            schedulePoll();
        }
    }

    private void onPollTimeout() {
        // On timeout polling stops and the dialog closes without a toast, while qrData is kept for
        // the next click.
        stopStatePolling();
        // 再次检查 Activity 状态（可能在停止轮询时已销毁）
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissSyncDialog();
    }

    /** 安全地关闭同步弹框 */
    private void dismissSyncDialog() {
        // Returns when no dialog was ever created or it was already dismissed.
        if (syncDialog == null) {
            return;
        }
        // dismissAllowingStateLoss is used on both paths, because onStop can run after the state
        // is saved.
        try {
            // 检查 Activity 是否已销毁
            if (isFinishing() || isDestroyed()) {
                // Activity 已销毁，尝试通过 FragmentManager 关闭
                // 但需要检查 FragmentManager 是否还有效
                try {
                    // While finishing, the dialog is found by its tag instead of through the
                    // field, and any IllegalStateException from a dead FragmentManager is
                    // swallowed.
                    androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                    Fragment fragmentByTag = fm.findFragmentByTag("WechatSyncInfoDialog");
                    if (fragmentByTag != null && fragmentByTag instanceof DialogFragment) {
                        ((DialogFragment) fragmentByTag).dismissAllowingStateLoss();
                    }
                } catch (IllegalStateException e) {
                    // FragmentManager 已无效，Fragment 可能已经被清理
                    AppLog.logDebug(TAG, "FragmentManager 已无效，Fragment 将被自动清理");
                }
            } else if (syncDialog.isAdded()) {
                // Activity 还在，正常关闭（onStop 时状态可能已保存，dismiss 会抛出并留下弹框）
                syncDialog.dismissAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            // Fragment 未添加或已销毁，忽略
            AppLog.logDebug(TAG, "Fragment 已与 FragmentManager 分离，无需关闭");
        } catch (Exception e) {
            // Any other exception is only logged, so closing the dialog never crashes the
            // activity.
            AppLog.logError(TAG, "关闭微信同步弹窗失败：" + e.getMessage());
        } finally {
            // Always cleared, so a queued poll run stops and the next showQrDialog builds a fresh
            // dialog.
            syncDialog = null;
        }
    }
}
