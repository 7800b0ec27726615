/*
 * Shows the user manual in two WebViews: a bundled asset page appears at once, while the manual
 * URL from the settings loads in the second. When that page sends loadingFinish, switchToRemote
 * hides the local view and shows the remote one. onCreateView first reads the "byd" argument and
 * resets hasSwitched, then calls initView and loadPages, because loadPages needs both views and
 * isByd already set. If the settings have no URL, only the local page is ever shown. Both views
 * are paused, resumed and destroyed with the fragment.
 */
package com.aldanix.nav.feature.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseFragment;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.widget.MyWebView;

import app.util.AppLog;
import app.util.UserSettingsManager;

/**
 * 使用手册界面
 * 页面加载策略：
 * 1. 默认瞬间显示本地网页（index.html）
 * 2. 同时后台加载有网 URL
 * 3. 有网页加载完成后，切换到有网页
 */
public class UserManualFragment extends BaseFragment {

    public MyWebView webViewLocal;      // 本地网页使用的 WebView（index.html）
    public MyWebView webViewRemote;     // 有网 URL 使用的 WebView（有网页加载完成后切换）

    public boolean hasSwitched = false; // 标记是否已经切换过
    public boolean isByd = false;       // 是否在 URL 后追加专区参数

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_manual, container, false);

        // 获取传递的参数
        Bundle bundle = getArguments();
        if(bundle != null) {
            // getBoolean returns false when the key is absent, so the zone parameter is added only
            // when the caller passes true.
            isByd = bundle.getBoolean("byd");
        }
        // A new view shows its own remote page once it has loaded.
        hasSwitched = false;
        initView(view);
        loadPages();   // 初始化后立即加载
        return view;
    }

    /**
     * 初始化 WebView
     */
    public final void initView(View v) {
        webViewLocal = v.findViewById(R.id.myWebViewLocal);
        webViewRemote = v.findViewById(R.id.myWebViewRemote);
    }

    /**
     * 加载本地网页（index.html）
     */
    public final void loadLocalPage() {
        if (webViewLocal != null) {
            AppLog.logDebug("UserManualFragment", "加载本地网页: html/unser_manual/index.html");
            // The asset path is relative to the app's assets folder.
            webViewLocal.loadAssetsPage("html/unser_manual/index.html");
            webViewLocal.setVisibility(android.view.View.VISIBLE);  // 默认显示本地网页
        }
    }

    /**
     * 加载有网 URL
     */
    public final void loadRemoteUrl(String url) {
        // The listener is registered before the load starts, so a loadingFinish sent during
        // loading is not missed.
        if (webViewRemote != null) {
            // 监听有网网页加载完成，主动通知 Fragment
            webViewRemote.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
                @Override
                public boolean onJsInvoke(String action, String param) {
                    // Only loadingFinish is handled; any other action returns false.
                    if ("loadingFinish".equals(action)) {
                        // 收到远程网页加载完成的通知，切换到远程网页
                        AppLog.logDebug("UserManualFragment", "收到远程网页加载完成通知，切换到远程网页");
                        switchToRemote();
                        return true;
                    }
                    return false;
                }
            });

            if(isByd){
                // Appends with '&', which assumes the manual URL already has a query string:
                // "…/manual?lang=en" becomes "…/manual?lang=en&open_byd_zone=1".
                url = url+"&open_byd_zone=1";
            }
            // 加载远程 URL
            AppLog.logError("--dev--url:"+url);
            webViewRemote.loadPage(url);
        }
    }

    /**
     * 初始化：界面加载后立即显示本地网页，同时在后台加载有网 URL
     */
    public final void loadPages() {
        // 1. 先显示本地网页（瞬间显示）
        loadLocalPage();

        // 2. 同时在后台加载有网 URL
        final String url = getUserManualUrl();
        // A null or empty URL leaves the remote view without a page and without a listener, so
        // switchToRemote is never triggered.
        if (url != null && !url.isEmpty()) {
            AppLog.logDebug("UserManualFragment", "后台加载有网 URL: " + url);
            loadRemoteUrl(url);
        } else {
            AppLog.logWarn("UserManualFragment", "使用手册 URL 为空，只显示本地网页");
        }
    }

    /**
     * 切换到有网页（由 loadingFinish 回调触发）
     */
    public final void switchToRemote() {

        // One-shot per view (onCreateView resets it): later loadingFinish calls, for example after
        // in-page navigation, do not toggle the views again.
        if (hasSwitched) {
            AppLog.logDebug("UserManualFragment", "已经切换过，不再重复切换");
            return;
        }

        hasSwitched = true;

        // 隐藏本地网页
        if (webViewLocal != null) {
            webViewLocal.setVisibility(android.view.View.GONE);
            AppLog.logDebug("UserManualFragment", "隐藏本地网页");
        }

        // 显示远程网页
        if (webViewRemote != null) {
            webViewRemote.setVisibility(android.view.View.VISIBLE);
            AppLog.logDebug("UserManualFragment", "显示远程网页");
        }
    }

    /**
     * 获取使用手册 URL
     */
    public final String getUserManualUrl() {
        try {
            // Any exception here is logged and treated as a missing URL, which leaves only the
            // local page.
            UserSettingsData settings = UserSettingsManager.getInstance().loadSettings();
            if (settings != null && settings.getUser_manual() != null) {
                return settings.getUser_manual();
            }
        } catch (Exception e) {
            AppLog.logError("UserManualFragment", "获取使用手册 URL 失败: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both views are paused, including the one that is hidden at the moment.
        if (webViewLocal != null) {
            webViewLocal.pauseWebView();
        }
        if (webViewRemote != null) {
            webViewRemote.pauseWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewLocal != null) {
            webViewLocal.resumeWebView();
        }
        if (webViewRemote != null) {
            webViewRemote.resumeWebView();
        }

    }

    @Override
    public void onDestroyView() {
        // Here super.onDestroyView runs before the WebViews are destroyed. The other fragments destroy first
        // and call super afterwards.
        super.onDestroyView();
        if (webViewLocal != null) {
            webViewLocal.destroyWebView();
        }
        // The remote view is destroyed even if it was never loaded.
        if (webViewRemote != null) {
            webViewRemote.destroyWebView();
        }
    }
}
