/*
 * Shows a QR code image, received as a Base64 string, in a full-size transparent dialog with a
 * close button and a half-strength dim behind it. As with the login dialog, newInstance puts the
 * string in the arguments, and onCreateView binds the views, wires the close button and decodes
 * the image. updateQrCode can swap the image while the view exists, using the same prefix
 * stripping and decoding. The close button runs the optional callback before dismissing. The
 * bitmap is detached when the view is destroyed.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

import app.util.AppLog;

public class WechatSyncInfoDialogFragment extends BaseDialogFragment {

    private ImageView qrCodeImage;
    private ImageView closeButton;
    private OnCloseListener callback;

    public interface OnCloseListener {
        void onClose();
    }

    public static WechatSyncInfoDialogFragment newInstance(String qrCodeImage) {
        WechatSyncInfoDialogFragment fragment = new WechatSyncInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("qr_code_image", qrCodeImage);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Starts from the base class dialog, then makes its window transparent and stretches it to
        // fill the screen.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // 设置窗口背景透明，防止遮挡
            window.setBackgroundDrawableResource(android.R.color.transparent);
            
            // 设置窗口宽高
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
        // 点击外部可关闭
        dialog.setCancelable(true);
        // Cancelling by an outside touch or the back key does not run the close callback, which
        // only the close button invokes.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View v = inflater.inflate(R.layout.dialog_wechat_sync_info, container, false);

        setCancelableFlag(true);
        // bindViews must run first, because bindCloseListener and loadQrCode read the fields it
        // fills.
        bindViews(v);
        bindCloseListener();
        loadQrCode();
        // 返回加载完成的视图
        return v;
    }

    private void bindViews(View v) {
        qrCodeImage = v.findViewById(R.id.iv_qr_code);
        closeButton = v.findViewById(R.id.iv_close);
    }

    private void bindCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 执行关闭回调
                if (callback != null) {
                    callback.onClose();
                }
                // 关闭弹窗
                dismiss();
            }
        });
    }

    /**
     * Runs once per view creation with the string from newInstance. Unlike updateQrCode, it stays
     * silent when the arguments or the string are empty.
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
                        AppLog.logError("WechatSyncInfoDialogFragment", "二维码图片解析失败");
                    }
                } catch (Exception e) {
                    AppLog.logError("WechatSyncInfoDialogFragment", "二维码图片格式错误: " + e.getMessage());
                }
            }
        }
    }

    public void setCallback(OnCloseListener callback) {
        this.callback = callback;
    }

    /**
     * Works only after onCreateView has filled qrCodeImage; before that, or with an empty string,
     * it only logs a warning. The new string is not written to the arguments, so a re-created view
     * shows the image from newInstance again.
     */
    public void updateQrCode(String base64Image) {
        if (qrCodeImage != null && !TextUtils.isEmpty(base64Image)) {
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
                // decodeByteArray returns null for bytes that are not a supported image, and that
                // case is logged rather than shown.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                
                if (bitmap != null) {
                    qrCodeImage.setImageBitmap(bitmap);
                    AppLog.logDebug("WechatSyncInfoDialogFragment", "二维码图片更新成功");
                } else {
                    AppLog.logError("WechatSyncInfoDialogFragment", "二维码图片解析失败");
                }
            } catch (Exception e) {
                AppLog.logError("WechatSyncInfoDialogFragment", "二维码图片格式错误: " + e.getMessage());
            }
        } else {
            AppLog.logWarn("WechatSyncInfoDialogFragment", "无法更新二维码：ImageView为空或图片数据为空");
        }
    }

    @Override
    public float getDimAmount() {
        // Darkens what lies behind the window by half, unlike the other dialogs here, which use 0.
        return 0.5f; // 半透明背景
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放图片资源
        if (qrCodeImage != null) {
            // Clears the bitmap reference once the view is gone.
            qrCodeImage.setImageBitmap(null);
        }
    }
}
