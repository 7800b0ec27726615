/*
 * Shows contact and legal links, feedback and QQ-group QR codes and the device ID, and hides a
 * diagnostics switch behind repeated taps on the title. initViews binds the views and listeners
 * once and loads the QR images and contact text from saved user settings through Glide, with
 * bundled fallback images. onResume refreshes the ID and the icon. Every tap goes through onClick:
 * title taps feed handleTitleTap's counter, five quick taps flip AppLog's diagnostics flag in
 * toggleDebugMode, and the app icon shows that state and uploads logs while it is on.
 */
package com.aldanix.nav.feature.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseFragment;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.main.WebActivity;

import com.bumptech.glide.Glide;
import app.guide.NavWindow;
import app.util.AppLog;
import app.util.ToastUtil;
import app.util.ClickThrottle;
import app.util.AppContext;
import app.util.UserSettingsManager;
import app.util.DeviceInfo;
import app.util.LogUploader;

public class ContactUsFragment extends BaseFragment implements View.OnClickListener {

    public ImageView appIconView;
    public TextView qqGroupNumberView;
    public LinearLayout qqGroupInfoLayout;
    public TextView deviceIdView;
    public ImageView feedbackQrView;
    public ImageView qqQrView;
    public TextView contactUsTitleView;
    
    // 连续点击计数相关
    public int tapCount = 0;
    /**
     * Start time of the current run of taps, not of the latest tap. It is set only when a new run
     * begins, so the 2-second window is measured from the first tap.
     */
    public long lastTapTime = 0;
    private static final long TAP_INTERVAL = 2000; // 2秒
    /**
     * Bound to the main looper, so the delayed counter reset runs on the UI thread alongside the
     * clicks that change the counter.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public float scale = 1.0F;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once. updateAppIcon runs again so the icon matches
        // the diagnostics flag if it changed while the screen was away.
        deviceIdView.setText("（用户ID：" + DeviceInfo.getDeviceId2() + "）");
        updateAppIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        
        initViews(view);
        
        return view;
    }

    public final void initViews(View view) {
        appIconView = view.findViewById(R.id.iv_app_icon);
        qqGroupNumberView = view.findViewById(R.id.tv_qq_group_number);
        qqGroupInfoLayout = view.findViewById(R.id.ll_qq_group_info);
        deviceIdView = view.findViewById(R.id.tv_device_id);
        contactUsTitleView = view.findViewById(R.id.tv_contact_us_title);
        feedbackQrView = view.findViewById(R.id.iv_feedback_qrcode);
        qqQrView = view.findViewById(R.id.iv_qq_qrcode);

        View icpView = view.findViewById(R.id.tv_icp);
        icpView.setOnClickListener(this);

        View svrAgreementView = view.findViewById(R.id.tv_service_agreement);
        svrAgreementView.setOnClickListener(this);

        View privacyView = view.findViewById(R.id.tv_privacy_policy);
        privacyView.setOnClickListener(this);

        appIconView.setOnClickListener(this);
        
        View leftLineView = view.findViewById(R.id.tv_left);
        leftLineView.setOnClickListener(this);
        
        View centerLineView = view.findViewById(R.id.tv_center);
        centerLineView.setOnClickListener(this);
        
        View rightLineView = view.findViewById(R.id.tv_right);
        rightLineView.setOnClickListener(this);

        // 官网入口
        View websiteView = view.findViewById(R.id.ll_web);
        websiteView.setOnClickListener(this);
        
        // 上传日志
        View uploadLogView = view.findViewById(R.id.tv_upload_log);
        uploadLogView.setOnClickListener(this);
        
        // 设置标题点击事件
        contactUsTitleView.setOnClickListener(this);
        
        // 初始化应用图标
        updateAppIcon();

        // Null settings leave the layout's default QR images and contact text unchanged.
        UserSettingsData settingsData = UserSettingsManager.getInstance().loadSettings();
        if(settingsData != null) {
            String feedbackQrCode = settingsData.getFeedback_qrcode();
            // The placeholder shows while loading, and the error image replaces a failed load, so
            // the bundled code stays visible when the saved URL does not load.
            Glide.with(AppContext.getContext())
                    .load(feedbackQrCode)
                    .placeholder(R.mipmap.img_qrcode_feedback)
                    .error(R.mipmap.img_qrcode_feedback)
                    .into(feedbackQrView);

            String qqQrCode = settingsData.getQq_qrcode();
            Glide.with(AppContext.getContext())
                    .load(qqQrCode)
                    .placeholder(R.mipmap.img_qrcode_qq)
                    .error(R.mipmap.img_qrcode_qq)
                    .into(qqQrView);

            String contactUs = settingsData.getContact_us();
            // Only a non-empty value replaces the layout's default business-consult text.
            if(contactUs != null && !contactUs.isEmpty()) {
                TextView businessConsultTv = view.findViewById(R.id.tv_business_consult);
                businessConsultTv.setText(contactUs);
            }
        }
    }


    /**
     * 处理标题栏点击事件
     */
    public final void handleTitleTap() {
        long currentTime = System.currentTimeMillis();
        
        // 如果距离上次点击超过2秒，重置计数
        if (tapCount == 0 || (currentTime - lastTapTime) > TAP_INTERVAL) {
            tapCount = 1;
            lastTapTime = currentTime;
        } else {
            tapCount++;
        }
        
        // 如果达到5次，触发debug模式切换
        if (tapCount >= 5) {
            // On the fifth tap the pending reset stays queued; when it fires later it only zeroes
            // values that are already zero.
            toggleDebugMode();
            // 重置计数
            tapCount = 0;
            lastTapTime = 0;
        } else {
            // 设置重置计数的延迟任务
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                tapCount = 0;
                lastTapTime = 0;
            }, TAP_INTERVAL);
        }
    }
    
    /**
     * 切换Debug模式
     */
    public final void toggleDebugMode() {
        // Flips the global diagnostics flag, which updateAppIcon and the icon branch in onClick
        // both read afterwards. The toast and the icon follow the new value.
        boolean currentMode = AppLog.isDiagnosticsEnabled();
        boolean newMode = !currentMode;

        // 显示提示
        String message = newMode ? "调试模式已开启" : "调试模式已关闭";
        ToastUtil.showToast(message);

        AppLog.setDiagnosticsEnabled(newMode);
        
        // 更新应用图标
        updateAppIcon();

        NavWindow.setDebugMode();

    }
    
    /**
     * 更新应用图标
     */
    public final void updateAppIcon() {
        // Returns early when called before initViews has bound the icon view.
        if (appIconView == null) {
            return;
        }
        
        if (AppLog.isDiagnosticsEnabled()) {
            // Debug模式，使用Debug图标
            appIconView.setImageResource(R.mipmap.ic_launcher_debug);
        } else {
            // 正常模式，使用普通图标
            appIconView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_contact_us_title) {
            // 处理标题栏点击
            handleTitleTap();
        } else if (id == R.id.iv_app_icon) {
            // The icon uploads logs only while diagnostics are on, and ClickThrottle allows at
            // most one upload per 2000 ms.
            if (AppLog.isDiagnosticsEnabled()) {
                if(ClickThrottle.allowClickWithin(2000)) {
                    LogUploader.uploadFeedbackLogs(1);
                }
            }
        } else if (id == R.id.tv_service_agreement) {
            // The legal pages open in the in-app WebActivity, while the ICP record and the website
            // open in the external browser.
            WebActivity.start(getContext(), "https://docs.vendor.example/terms_of_service.html");
        } else if (id == R.id.tv_privacy_policy) {
            WebActivity.start(getContext(), "https://docs.vendor.example/privacy_policy.html");
        } else if (id == R.id.tv_icp) {
            AppContext.openUrlInBrowser("https://beian.miit.gov.cn/#/Integrated/index");
        } else if (id == R.id.tv_left) {
            // 不做处理
        } else if (id == R.id.tv_center) {
            // 不做处理
        } else if (id == R.id.tv_right) {
            // 不做处理
        } else if (id == R.id.ll_web) {
            AppContext.openUrlInBrowser("http://vendor.example/");
        } else if (id == R.id.tv_upload_log) {
            if(ClickThrottle.allowClickWithin(2000)) {
                // 上传本地日志
                LogUploader.uploadFeedbackLogs(1);
            }
        }
    }
}
