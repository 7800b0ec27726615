/*
 * Full-screen dialog that does not dim what is behind it and cannot be cancelled. Its only exits
 * are the confirm button and the close icon. Both run the same path: they call the optional
 * callback and then dismiss. The caller sets the callback through setCallback, and onDestroy
 * clears it.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

/**
 * 登录被踢弹框
 * <p>
 * 点击确定或关闭按钮后，回调并关闭弹框
 */
public class LoginKickOutDialog extends BaseDialogFragment implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;
    private ImageView closeButton;
    private KickOutCallback callback;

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
        View view = inflater.inflate(R.layout.dialog_login_kickout, container, false);
        initViews(view);
        return view;
    }

    /**
     * 初始化视图
     *
     * @param view 根视图
     */
    private void initViews(View view) {
        titleView = view.findViewById(R.id.tv_title);
        messageView = view.findViewById(R.id.tv_message);
        confirmButton = view.findViewById(R.id.btn_confirm);
        closeButton = view.findViewById(R.id.iv_close);

        // Both views share this fragment as their listener, and onClick treats them alike.
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // 设置不可取消
        setCancelableFlag(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm || v.getId() == R.id.iv_close) {
            // 确定按钮或关闭按钮：执行 dismiss 操作
            confirmAndDismiss();
        }
    }

    /**
     * 确认并关闭弹框
     */
    private void confirmAndDismiss() {
        // The callback is optional. When it is set, it runs before dismiss().
        if (callback != null) {
            callback.onDismiss();
        }
        // 关闭弹框
        dismiss();
    }

    public void setCallback(KickOutCallback callback) {
        // Replaces any earlier callback; passing null turns the notification off.
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference after destruction means the fragment keeps no link to the
        // caller's object. A new instance needs setCallback again.
        callback = null;
    }

    /**
     * 被踢弹框回调接口
     */
    public interface KickOutCallback {
        /**
         * 确定按钮点击或关闭按钮点击后的回调
         */
        void onDismiss();
    }
}
