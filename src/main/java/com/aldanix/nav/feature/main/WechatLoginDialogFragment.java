/*
 * Shows a QR code image, received as a Base64 string, in a cancelable dialog with a back button.
 * newInstance stores the string in the fragment arguments, which survive re-creation. onCreateView
 * binds the views, wires the back button and decodes the image into the ImageView. The back button
 * runs the optional close callback and then dismisses. The bitmap is detached from the ImageView
 * when the view is destroyed.
 */
package com.aldanix.nav.feature.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

import app.util.AppLog;

public class WechatLoginDialogFragment extends BaseDialogFragment {

    private ImageView qrCodeImage;
    private ImageView backButton;
    /**
     * Set through setCallback and kept only in this field, so a re-created fragment has no
     * callback until it is set again.
     */
    private OnCloseListener callback;

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * The argument key must match the one loadQrCode reads.
     */
    public static WechatLoginDialogFragment newInstance(String qrCodeImage) {
        WechatLoginDialogFragment fragment = new WechatLoginDialogFragment();
        Bundle args = new Bundle();
        args.putString("qr_code_image", qrCodeImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View v = inflater.inflate(R.layout.dialog_wechat_qr_login, container, false);

        setCancelableFlag(true);
        // bindViews must run first, because bindBackListener and loadQrCode use the fields it
        // fills.
        bindViews(v);
        bindBackListener();
        loadQrCode();
        // 返回加载完成的视图
        return v;
    }

    private void bindViews(View v) {
        qrCodeImage = v.findViewById(R.id.iv_qr_code);
        backButton = v.findViewById(R.id.iv_back);
    }

    private void bindBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 执行关闭回调
                if (callback != null) {
                    // This is the only place the callback runs, so closing the dialog any other
                    // way skips it.
                    callback.onClose();
                }
                // 关闭弹窗
                dismiss();
            }
        });
    }

    /**
     * Missing arguments or an empty string leave the image blank with nothing logged. A data URI
     * prefix is cut at the first comma, so "data:image/png;base64,AAAA" becomes "AAAA". Invalid
     * Base64 makes Base64.decode throw IllegalArgumentException, which is caught and logged. Bytes
     * that are not an image make decodeByteArray return null, which is logged as a parse failure.
     */
    private void loadQrCode() {
        Bundle args = getArguments();
        if (args != null) {
            String base64Image = args.getString("qr_code_image");

            if (!TextUtils.isEmpty(base64Image)) {
                try {
                    // 去除可能的前缀（data:image/jpeg;base64, 等）
                    if (base64Image.startsWith("data:image/")) {
                        int index = base64Image.indexOf(",");
                        if (index != -1) {
                            base64Image = base64Image.substring(index + 1);
                        }
                    }
                    
                    // 解码Base64
                    byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    
                    if (bitmap != null && qrCodeImage != null) {
                        qrCodeImage.setImageBitmap(bitmap);
                    } else {
                        AppLog.logError("WechatLoginDialogFragment", "二维码图片解析失败");
                    }
                } catch (Exception e) {
                    AppLog.logError("WechatLoginDialogFragment", "二维码图片格式错误: " + e.getMessage());
                }
            }
        }
    }

    public void setCallback(OnCloseListener callback) {
        this.callback = callback;
    }

    @Override
    public float getDimAmount() {
        return 0.0f;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放图片资源
        if (qrCodeImage != null) {
            // Drops the ImageView's reference to the decoded bitmap once the view is torn down.
            qrCodeImage.setImageBitmap(null);
        }
    }
}
