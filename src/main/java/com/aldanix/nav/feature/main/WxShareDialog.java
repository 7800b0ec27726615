/*
 * Shows a QR code and two lines of text in a full-screen transparent dialog. The content comes
 * from the given ActiveData, or, when none is given, from a bundled help code plus the device id.
 * bindViews loads the image with Glide and fills the texts. Taps on the background and on the
 * close button dismiss the dialog, while taps on the content panel are swallowed.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.bean.ActiveData;

import app.util.AppContext;
import app.util.DeviceInfo;

public class WxShareDialog extends BaseDialogFragment implements View.OnClickListener {

    private ImageView closeButton;
    private ImageView wxCodeImage;
    private TextView contentText1;
    private TextView contentText2;

    private FrameLayout rootLayout;

    /**
     * Kept only in this field; the no-argument constructor leaves it null, which selects the
     * built-in help content.
     */
    private ActiveData activeData;

    public WxShareDialog(ActiveData activeData) {
        this.activeData = activeData;
    }

    public WxShareDialog() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View v = inflater.inflate(R.layout.dialog_wx_share, container, false);

        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        closeButton = v.findViewById(R.id.iv_close);
        wxCodeImage = v.findViewById(R.id.iv_wx_code);
        contentText1 = v.findViewById(R.id.tv_wx_content);
        contentText2 = v.findViewById(R.id.tv_wx_content2);
        rootLayout = v.findViewById(R.id.root_view);

        View contentLayout = v.findViewById(R.id.ll_view);
        // The empty listener makes the panel clickable, so it consumes its own taps and they never
        // reach the root listener that dismisses.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击内容区域，不执行任何操作
            }
        });
        if (activeData == null) {
            // Glide is given the application context, so the image load is not bound to this
            // fragment's lifecycle.
            Glide.with(AppContext.getContext()).load(R.mipmap.qrcode_for_help).into(wxCodeImage);
            contentText1.setText("关注服务号，私信反馈登录问题");
            // String.valueOf turns a null id into the text "null" rather than throwing.
            contentText2.setText(String.valueOf(DeviceInfo.getLocalDeviceId()));
        } else {
            // The qrcode field is handed to Glide as the load source without any check.
            Glide.with(AppContext.getContext()).load(activeData.qrcode).into(wxCodeImage);
            contentText1.setText(activeData.getContent1());
            contentText2.setText(activeData.getContent2());
        }
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击背景关闭弹窗
                WxShareDialog.this.dismiss();
            }
        });
        // The fragment itself handles this tap in onClick below, which dismisses only for the
        // close button's id.
        closeButton.setOnClickListener(this);

        setCancelableFlag(true);
    }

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
        return 0.0f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style must be set before the dialog is built, so it is applied here rather than in
        // onCreateView.
        super.onCreate(savedInstanceState);
        // 设置对话框样式
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_close) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
