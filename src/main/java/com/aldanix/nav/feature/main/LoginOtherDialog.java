package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

import app.util.AppLog;

/**
 * 登录其他设备弹框
 * <p>
 * 显示5秒后自动关闭弹窗
 */
public class LoginOtherDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * 关闭回调接口
     */
    public interface TimeoutListener {
        /**
         * 弹窗关闭时回调
         */
        void onTimeout();
    }

    /**
     * handler and autoCloseTask are created in setupAutoClose from initViews. They stay null until
     * the view is built and become null again in onDestroy.
     */
    private Handler handler;
    private Runnable autoCloseTask;
    private TimeoutListener listener;

    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public float getDimAmount() {
        return 0f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login_other, container, false);
        initViews(view);
        return view;
    }

    /**
     * 初始化视图
     *
     * @param view 根视图
     */
    private void initViews(View view) {
        ImageView closeButton = view.findViewById(R.id.iv_close);

        closeButton.setOnClickListener(this);

        // 设置不可取消
        setCancelableFlag(false);

        // 设置自动关闭定时器
        setupAutoClose();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            // 关闭按钮：立即关闭弹窗
            dismissDialog();
        }
    }

    public void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消定时任务
        cancelAutoClose();

        // The timer is cancelled before these fields are nulled. removeCallbacks needs both
        // fields, and with them null onResume will not post again.
        listener = null;
        handler = null;
        autoCloseTask = null;
    }

    @Override
    public void onPause() {
        // onPause removes the pending close and onResume posts it again with the full 5000 ms.
        // The countdown restarts rather than resumes: if 3 s remained, the dialog waits another
        // 5 s.
        super.onPause();
        // 取消自动关闭定时器
        cancelAutoClose();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null && autoCloseTask != null) {
            handler.postDelayed(autoCloseTask, 5000);
            AppLog.logDebug("LoginOtherDialog", "启动5秒自动关闭定时器");
        }
    }

    /**
     * 设置自动关闭定时器
     */
    private void setupAutoClose() {
        // 创建Handler
        handler = new Handler(Looper.getMainLooper());

        // 创建自动关闭任务（5秒后自动关闭）
        autoCloseTask = new Runnable() {
            @Override
            public void run() {
                // The task can run late, so it re-checks destroyed, isAdded() and that getDialog()
                // is non-null and showing before closing.
                if (!destroyed && isAdded() && getDialog() != null && getDialog().isShowing()) {
                    AppLog.logDebug("LoginOtherDialog", "5秒后自动关闭弹窗");
                    dismissDialog();
                }
            }
        };
    }

    /**
     * 取消自动关闭定时器
     */
    private void cancelAutoClose() {
        if (handler != null && autoCloseTask != null) {
            // removeCallbacks drops every pending post of this Runnable, so a repeated onResume
            // leaves nothing behind.
            handler.removeCallbacks(autoCloseTask);
            AppLog.logDebug("LoginOtherDialog", "取消自动关闭定时器");
        }
    }

    /**
     * 关闭弹窗
     */
    private void dismissDialog() {
        // 取消定时器
        cancelAutoClose();

        // 回调通知关闭
        if (listener != null) {
            listener.onTimeout();
        }

        // 关闭弹窗
        dismiss();
    }
}
