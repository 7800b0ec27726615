/*
 * Shows a remote page in a full-screen, transparent dialog, inside a centered content panel that
 * holds a MyWebView, and lets the page trigger native actions by name through JS. onCreateView
 * inflates the layout and calls setupWebView, which posts its setup until the view is attached.
 * That setup sizes the panel and then calls bindWebCallbacks, which registers the page-finished
 * and JS listeners and finally calls loadUrl. The inner web view stays hidden behind a loading
 * indicator until the page-finished callback reveals it. The url, bridge and resultData given to
 * the constructor are read later, by loadUrl and by the activation action.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.widget.MyWebView;

import androidx.fragment.app.FragmentActivity;

import app.util.ActiveManager;
import app.util.AppLog;
import app.util.JsonUtil;
import app.util.ScreenUtil;
import app.util.ToastUtil;

import java.lang.reflect.Type;
import java.util.Map;

public class WebviewDialog extends BaseDialogFragment {

    /**
     * Address loaded by loadUrl; nothing is loaded while it is null or empty, as it is after the
     * no-argument constructor.
     */
    private String url;
    /**
     * Handed unchanged to ActiveManager when the page sends requestActivitySubmit.
     */
    private String resultData;

    private MyWebView webView;
    private LinearLayout contentLayout;
    private FrameLayout rootLayout;
    /**
     * Activity passed to ActiveManager to host the activation-code dialog; null after the
     * no-argument constructor.
     */
    private FragmentActivity bridge;


    /**
     * The arguments are kept only in fields, not in a Bundle, so an instance re-created through
     * the empty constructor has none of them.
     */
    public WebviewDialog(String url, FragmentActivity bridge, String resultData) {

        this.url = url;
        this.resultData = resultData;
        this.bridge = bridge;
    }

    /**
     * For the system's re-creation of a shown dialog; MainActivity, its only host, removes the
     * fragments it gets back before they show.
     */
    public WebviewDialog() {
    }


    /**
     * Builds a plain Dialog with the theme chosen in onCreate. Its window spans the screen with no
     * dim and no default background, so the layout's own root view is what shows, and takes taps,
     * around the panel.
     */
    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // 创建Dialog
        Dialog dialog = new Dialog(requireContext(), getTheme());

        Window window = dialog.getWindow();
        if (window != null) {
            // 设置窗口属性
            WindowManager.LayoutParams params = window.getAttributes();
            // 宽度设为MATCH_PARENT（填满父容器）
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);

            // 移除默认背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 去除背景变暗
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Lets the window extend past the system bars, so the transparent backdrop also covers
            // the status and navigation bar areas.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 设置全屏效果，去除状态栏和导航栏占用的空间
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

        return dialog;
    }


    /**
     * Full width and height match the window set up in onCreateDialog; the visible panel size is
     * set separately in setupWebView.
     */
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
        // Zero keeps the base class from adding a dim layer, in line with clearing FLAG_DIM_BEHIND
        // on the window.
        return 0.0f;
    }

    /**
     * Maps a JS action name to native work and returns true for a known action, or false for an
     * unknown name or any exception; the boolean goes straight back to MyWebView through
     * onJsInvoke. Params are parsed only when paramJsonStr is non-empty, so an action sent without
     * params sees null.
     */
    private boolean handleJsInvoke(String method, String paramJsonStr) {
        AppLog.logDebug("webviewdialog", "handleJsInvoke: action=" + method + ", paramJsonStr=" + paramJsonStr);
        try {
            // 解析参数
            Map<String, Object> params = null;
            if (paramJsonStr != null && !paramJsonStr.isEmpty()) {
                // The Gson TypeToken keeps the generic Map<String, Object> type, so a JSON object
                // comes back as a map; malformed JSON throws and ends in the catch below,
                // returning false.
                Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
                params = JsonUtil.fromJsonType(paramJsonStr, mapType);
            }
            // A null method name throws in this switch, is caught below, and also returns false.
            switch (method) {

                case "loadingFinish":
                    //收到远程网页加载完成通知，切换到远程网页
                    AppLog.logDebug("webviewdialog", "收到远程网页加载完成通知，切换到远程网页");
                    return true;
                case "setTitle":
                    // 设置标题 {"title": "我的标题"}
                    if (params != null && params.containsKey("title")) {
                        Object title = params.get("title");
                        if (title != null) {
                            String titleStr = title.toString();
                        }
                    }
                    return true;
                case "requestActivitySubmit":
                    // 激活码界面
                    ActiveManager.Companion.getInstance().showActiveCodeDialog(bridge, resultData);
                    return true;
                case "requestActivityClose":
                    // 关闭弹窗
                    dismiss();
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            AppLog.logError("webviewdialog", "handleJsInvoke 处理失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Runs inside onCreateView, before the view is attached. The Runnable is queued with post so
     * it runs after attachment, when the inner WebView can be checked and the panel's layout
     * params exist.
     */
    private void setupWebView(View v) {
        // 获取WebView
        webView = v.findViewById(R.id.myWebView);
        // 显示加载动画
        webView.showLoading();

// 延迟执行初始化操作
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 检查WebView是否已经初始化
                if (webView.getWebView() == null) {
                    // When the inner WebView is missing, the user is told and the dialog closes
                    // before any listener is bound or any page is loaded.
                    ToastUtil.showToast("webview初始化失败");
                    WebviewDialog.this.dismiss();
                    return;
                }

                // Stays hidden until onPageFinished makes it visible, so only the loading
                // animation shows while the page loads.
                webView.getWebView().setVisibility(View.GONE);

                // 设置保证有滚动条样式
                webView.getWebView().setVerticalScrollBarEnabled(true);
                webView.getWebView().setHorizontalScrollBarEnabled(true);
                webView.getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.getWebView().setScrollbarFadingEnabled(true);
                webView.getWebView().setScrollBarFadeDuration(1000);

                // Runs on every layout pass of the inner WebView, so the scrollbar position is
                // reapplied after each size change.
                webView.getWebView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // 滚动条放在右侧
                    webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                });

                contentLayout = v.findViewById(R.id.ll_view);
                rootLayout = v.findViewById(R.id.root_view);

                webView.setBackgroundColor(Color.WHITE);

                // The root fills the whole window, so taps that land outside the content panel
                // reach this listener and close the dialog.
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 点击背景关闭弹窗
                        dismiss();
                    }
                });

                // 界面布局完成后再设置内容区大小
                contentLayout.post(new Runnable() {
                    // Posted again so it runs after the current layout pass. The screen must
                    // exceed the fixed size by 20 dp in width or 16 dp in height before the fixed
                    // size is used. Example at density 2 on a 1080 px wide screen: 520 dp is 1040
                    // px, 1080 > 1040, so the width is 500 dp = 1000 px. On a 720 px wide screen
                    // the width becomes (int)(720 * 0.9) = 648 px.
                    @Override
                    public void run() {
                        // 设置LinearLayout大小（宽 500dp，高 634dp，屏幕较小时取屏幕的90%）
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();

                        layoutParams.width = ScreenUtil.getDefaultScreenWidth() >
                                ScreenUtil.dpToPx(520.0f) ? ScreenUtil.dpToPx(500.0f) : ((int) (ScreenUtil.getDefaultScreenWidth() * 0.9));
                        layoutParams.height = ScreenUtil.getDefaultScreenHeight() >
                                ScreenUtil.dpToPx(650.0f) ? ScreenUtil.dpToPx(634.0f) : ((int) (ScreenUtil.getDefaultScreenHeight() * 0.9));
                        // Setting the params again requests a new layout with the new size.
                        contentLayout.setLayoutParams(layoutParams);
                    }
                });

                // 初始化Web监听器
                bindWebCallbacks();
            }
        });

    }

    /**
     * 绑定WebView回调事件
     */
    private void bindWebCallbacks() {
        // 页面加载完成回调
        webView.setOnPageFinishedListener(new MyWebView.OnPageFinishedListener() {
            // MyWebView calls this when a page finishes loading; it ends the loading animation
            // started in setupWebView and reveals the inner WebView hidden there.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成后的处理
                webView.hideLoading();

                // 显示WebView（初始隐藏）

                if (webView.getWebView() != null) {
                    webView.getWebView().setVisibility(View.VISIBLE);
                }
            }
        });

        // JS调用回调
        webView.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
            // Forwards page-to-app calls to handleJsInvoke, whose result tells MyWebView whether
            // the action was handled.
            @Override
            public boolean onJsInvoke(String action, String paramJsonStr) {
                return handleJsInvoke(action, paramJsonStr);
            }
        });

        // 加载远程页面
        loadUrl();
    }

    /**
     * Loads only when url is non-empty and webView exists. Otherwise no page finishes, hideLoading
     * is not reached, and the loading animation stays up with the web view hidden.
     */
    private void loadUrl() {

        if (!TextUtils.isEmpty(url) && webView != null) {
            // 先注册JS回调
            webView.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
                @Override
                public boolean onJsInvoke(String action, String params) {
                    return handleJsInvoke(action, params);
                }
            });
            // 加载地址
            webView.loadPage(url);
        }
    }


    /**
     * getTheme() in onCreateDialog returns the style set here, so this must run before the dialog
     * is built.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置对话框样式
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 加载布局
        View v = inflater.inflate(R.layout.dialog_webview, container, false);

        // setupWebView only queues its work at this point; the page starts loading after the view
        // is attached.
        setupWebView(v);

        setCancelableFlag(true);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
