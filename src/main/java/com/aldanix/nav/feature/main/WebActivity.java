/*
 * Hosts a web page inside an Android activity and connects it to native features through named
 * JavaScript actions. onCreate registers the notification-permission launcher, binds the views,
 * installs the page client, listeners and action handler, and then loads the "url" extra, so the
 * first navigation already passes through the custom client. The page's actions enter through
 * handleJsInvoke, and answers go back through MyWebView.invokeJs or evaluateJavascript. The
 * notification-permission paths always end in a result for the page: the launcher callback, a
 * delayed check after a settings screen opens, or an immediate false. The webView and titleBar
 * fields are shared by every path and are null-checked before use.
 */
package com.aldanix.nav.feature.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;
import com.mojoxing.light.R;
import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.widget.CommTitleBarView;
import com.aldanix.nav.widget.MyWebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.main.FullscreenActivity;
import app.api.ApiCallback;
import app.api.NavApi;
import app.util.AppContext;
import app.util.AppLog;
import app.util.ClickThrottle;
import app.util.JsonUtil;
import app.util.VipManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web页面通用 Activity（H5 容器）
 * 
 * 【功能说明】
 * - 用于加载 Web 页面
 * - 支持标题栏显示/隐藏控制（通过 URL 参数 hideTitlebar=1）
 * - 支持标题动态更新（通过 JS 交互 setTitle，未传入标题时使用网页标题）
 * - 支持通知权限请求和状态检查（通过 JS 交互）
 * 
 * 【JS 交互接口】
 * 标题控制：
 * - setTitle: { title: string } - 设置标题栏标题
 * 
 * 新手引导：
 * - guideReaded: {} - 标记新手引导已读
 * 
 * 通知权限：
 * - requestNotificationPermission: {} - 请求通知权限
 * - checkNotificationPermission: {} - 检查通知权限状态
 * - onNotificationPermissionResult: { isGranted: boolean } - 权限请求结果（Android 调用 JS）
 * - onNotificationPermissionChecked: { hasPermission: boolean } - 权限检查结果（Android 调用 JS）
 * 
 * 启动参数：
 * - title: 页面标题（用于标题栏显示）
 * - url: WebView 加载的 URL
 */
public class WebActivity extends FullscreenActivity {

    /**
     * Log tag for every message in this class, including the static start helpers.
     */
    private static final String TAG = "WebActivity";

    /**
     * Assigned in initViews, then used by the page client, the permission notifiers, the lifecycle
     * hooks and getWebView3.
     */
    public MyWebView webView;
    /**
     * May be hidden by initTitleBarFromUrl, and its title is written by the intent extra, by
     * onPageFinished and by the setTitle action.
     */
    public CommTitleBarView titleBar;

    /** 通知权限请求启动器 */
    public ActivityResultLauncher<String> notificationPermissionLauncher;

    /**
     * Order matters here: initWebView reads the webView field that initViews assigns, and loadUrl
     * must come after initWebView so the client and listeners are in place before the first page
     * starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // 初始化权限请求启动器（必须在 onResume 之前初始化，不能晚于 onCreate 结束）
        initNotificationPermissionLauncher();

        // 初始化视图
        initViews();

        // 初始化 WebView
        initWebView();

        // 加载页面
        loadUrl();

        // WebView 初始化完成后，记录 UserAgent 和环境信息
        String userAgent = webView.getWebView().getSettings().getUserAgentString();
        // Read after initWebView so the logged UserAgent reflects the settings MyWebView has
        // applied.
        AppLog.logInfo("MemberH5", "UserAgent: " + userAgent);
        // 检查 WebView 版本（Android 8.0+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // getCurrentWebViewPackage exists only from API 26 and can return null, so both the
            // version guard and the null check are needed before logging.
            android.content.pm.PackageInfo webViewPackage = android.webkit.WebView.getCurrentWebViewPackage();
            if (webViewPackage != null) {
                AppLog.logInfo("MemberH5", "WebView package: " + webViewPackage.packageName);
                AppLog.logInfo("MemberH5", "WebView version: " + webViewPackage.versionName);
            }
        }
    }

    /**
     * 初始化视图
     */
    public final void initViews() {
        // Both lookups must run before initTitleBarFromUrl and initWebView, because those methods
        // work only through these fields.
        webView = findViewById(R.id.myWebView);
        titleBar = findViewById(R.id.comm_title_bar);

        // 获取启动参数中的标题
        String title = getIntent().getStringExtra("title");

        // When the extra is empty, the title is left unset here and filled in later from the
        // page's own title in onPageFinished.
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }

        // The title-bar back button always closes the activity, while the system back key first
        // walks back through the page history (see onBackPressed).
        titleBar.setOnBackClickListener(this::onBackClick);

        // 从 URL 参数中检查是否需要隐藏标题栏
        initTitleBarFromUrl();
    }

    /**
     * 初始化 WebView
     */
    public final void initWebView() {
        // 使用封装好的 WebView，只需设置自定义的 WebViewClient
        webView.setCustomWebViewClient(new android.webkit.WebViewClient() {
            // Links that URLUtil.isValidUrl rejects, such as dialer or market schemes, go to
            // AppContext.openUrlInBrowser. Every other link is loaded into the same view, and
            // returning true stops the default handling from also acting on it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Android 21+ 使用新 API
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // 非网页链接（如拨号、应用市场）交给能处理它的应用
                    if (!android.webkit.URLUtil.isValidUrl(request.getUrl().toString())) {
                        AppContext.openUrlInBrowser(request.getUrl().toString());
                        return true;
                    }
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
                return false;
            }

            // Same routing for the older String overload: invalid schemes go to openUrlInBrowser,
            // and everything else is reloaded in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Android 20 及以下使用旧 API
                if (!android.webkit.URLUtil.isValidUrl(url)) {
                    AppContext.openUrlInBrowser(url);
                    return true;
                }
                view.loadUrl(url);
                return true; // 返回 true 表示不使用默认浏览器打开
            }
        });

        // 设置页面加载完成监听，未传入标题时使用网页标题
        webView.setOnPageFinishedListener(new MyWebView.OnPageFinishedListener() {
            // Runs on every finished page. Without a "title" extra, each navigation replaces the
            // bar text with the new page's title, which also overwrites an earlier setTitle
            // action.
            @Override
            public void onPageFinished(WebView view, String url) {
                String title = getIntent().getStringExtra("title");
                if (titleBar != null && TextUtils.isEmpty(title) && view.getTitle() != null) {
                    titleBar.setTitle(view.getTitle());
                }
            }
        });

        // 设置 JS 调用监听器
        webView.setOnJsInvokeListener(WebActivity.this::handleJsInvoke);
    }

    /**
     * 加载 URL
     */
    public final void loadUrl() {
        // An empty or missing "url" extra skips loading, leaving the view blank.
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url) && webView != null) {
            webView.loadPage(url);
        }
    }

    /**
     * 返回按钮点击事件
     */
    private void onBackClick(View view) {
        // Closes the activity without consulting the page's history.
        finish();
    }

    /**
     * 处理 JS 调用，未识别的 action 返回 false。
     */
    public final boolean handleJsInvoke(String action, String paramJsonStr) {
        // Returns true for every recognised action, even when its parameters are missing or are
        // handled asynchronously. It returns false for unknown actions and for any exception,
        // including a null action, because switching on a null String throws a
        // NullPointerException that the outer catch turns into false.
        AppLog.logDebug(TAG, "handleJsInvoke: action=" + action + ", paramJsonStr=" + paramJsonStr);
        try {
            // 解析参数
            Map<String, Object> params = null;
            if (paramJsonStr != null && !paramJsonStr.isEmpty()) {
                Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                // Params stays null when the JSON string is null or empty, and each case must
                // check for that before reading keys.
                params = JsonUtil.fromJsonType(paramJsonStr, type);
            }

            switch (action) {
                // Token request: the value arrives asynchronously from VipManager. The invoke
                // callback hops to the WebView's thread with post before touching the view. When
                // the token data is null, no script runs and the page never gets an answer.
                case "getH5TokenApp":
                    AppLog.logError("--zhangsan---geth5token");
                    // h5通信获取token
                    VipManager.getInstance().requestH5Token(new Function1<H5tokenData, Unit>() {
                        @Override
                        public Unit invoke(H5tokenData h5tokenData) {
                            if (h5tokenData == null) {
                                return null;
                            }

                            webView.post(() -> sendH5Token(h5tokenData));
                            return null;
                        }

                        // Builds the call from a JSON object passed as a quoted string. For token
                        // abc, responseJson is {"token":"abc"}, JSONObject.quote turns it into
                        // "{\"token\":\"abc\"}", and the script is
                        // window.__vehicleReceiveH5Token(true,"{\"token\":\"abc\"}"); so the page
                        // receives a string it must parse itself.
                        private void sendH5Token(H5tokenData h5tokenData) {
                            JSONObject responseJson = new JSONObject();
                            try {
                                responseJson.put("token", h5tokenData.getToken());
                                String script = "window.__vehicleReceiveH5Token(true," + JSONObject.quote(responseJson.toString()) + ");";

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // Goes through the static getWebView3 accessor, which returns
                                    // the same webView field.
                                    getWebView3(WebActivity.this).getWebView().evaluateJavascript(script, null);
                                } else {
                                    getWebView3(WebActivity.this).getWebView().loadUrl(script);
                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                AppLog.logError(TAG, "invokeJs 执行失败: " + e.getMessage(), e);
                            }
                        }
                    });

                    // Handled at once, because the token is delivered later by sendH5Token.
                    return true;

                //标题控制
                case "setTitle":
                    // A missing, null or non-string title is passed through toString or ignored,
                    // and the action still reports as handled.
                    if (params != null && params.containsKey("title")) {
                        Object titleObj = params.get("title");
                        if (titleObj != null) {
                            String title = titleObj.toString();
                            if (titleBar != null) {
                                titleBar.setTitle(title);
                            }
                        }
                    }
                    return true;

                // 新引导通知已读
                case "guideReaded":
                    // The result comes back later: markNewbieGuideRead closes the page once the
                    // server call finishes.
                    markNewbieGuideRead();
                    return true;

                // 请求通知权限
                case "requestNotificationPermission":
                    // 防止重复点击
                    if (!ClickThrottle.allowClick()) {
                        // A throttled request still returns true, so the page gets no permission
                        // result for that call.
                        return true;
                    }
                    try {
                        handleRequestNotificationPermission();
                    } catch (Exception e) {
                        AppLog.logError(TAG, "requestNotificationPermission 异常: " + e.getMessage(), e);
                        // If the request path throws, the page still gets an explicit false.
                        notifyWebPagePermissionResult(false);
                    }
                    return true;

                // 检查通知权限状态
                case "checkNotificationPermission":
                    try {
                        handleCheckNotificationPermission();
                    } catch (Exception e) {
                        AppLog.logError(TAG, "checkNotificationPermission 异常: " + e.getMessage());
                        // Same rule for the status check: an exception becomes hasPermission
                        // false.
                        notifyWebPagePermissionStatus(false);
                    }
                    return true;

                default:
                    // Unknown actions are reported as unhandled to the listener that MyWebView
                    // calls.
                    return false;
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "handleJsInvoke 处理失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 从 URL 参数中初始化标题栏显示状态
     * 支持通过 URL 参数控制是否显示标题栏
     */
    public final void initTitleBarFromUrl() {
        // Reads the same "url" extra that loadUrl loads. Only an exact "1" hides the bar:
        // "?hideTitlebar=1" hides it, while "=0", "=true" or no parameter leaves it visible.
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            // 解析 URL 参数
            Uri uri = Uri.parse(url);
            // Uri.getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
            // such as mailto:, and the catch below then falls back to showing the bar.
            String hideTitlebar = uri.getQueryParameter("hideTitlebar");

            // 检查 hideTitlebar 参数是否为 "1"
            if ("1".equals(hideTitlebar)) {
                // hideTitlebar = 1，隐藏标题栏
                hideTitleBar();
                AppLog.logDebug(TAG, "检测到 hideTitlebar=1，隐藏标题栏");
            } else {
                // hideTitlebar != 1，显示标题栏（默认显示）
                showTitleBar();
            }
        } catch (Exception e) {
            // URL 解析失败，默认显示标题栏
            AppLog.logError(TAG, "解析 URL 参数失败: " + e.getMessage());
            showTitleBar();
        }
    }

    /**
     * 隐藏标题栏
     */
    public final void hideTitleBar() {
        // Guarded because findViewById returns null if the layout lacks the id.
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示标题栏
     */
    public final void showTitleBar() {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 标记新手引导已读
     */
    public final void markNewbieGuideRead() {
        // 通知后台新手引导已读，完成后关闭页面
        NavApi.getInstance().guideCallback(new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                AppLog.logDebug(TAG, "新手引导已读回调成功");
                // finish runs in the ApiCallback, so the activity stays open until NavApi answers.
                finish();
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError(TAG, "新手引导已读回调失败: " + error);
                finish();
            }
        });
    }

    /**
     * 处理 JS 请求通知权限
     */
    public final void handleRequestNotificationPermission() {
        try {
            // Three paths. On 33+ the system dialog opens, and its answer comes back through
            // onPermissionRequestResult. If the launcher is null or launching throws, the
            // app-details screen opens. Below 33 the notification settings screen opens. Each
            // settings path reports to the page on its own.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 需要动态请求权限
                try {
                    if (notificationPermissionLauncher != null) {
                        // Non-null only on 33+ after a successful registration in
                        // initNotificationPermissionLauncher.
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        AppLog.logDebug(TAG, "已启动通知权限请求对话框");
                    } else {
                        AppLog.logWarn(TAG, "notificationPermissionLauncher 未初始化，使用降级方案");
                        // 降级方案：跳转到应用详情设置页面
                        openAppDetailsSettings();
                    }
                } catch (Exception e) {
                    AppLog.logError(TAG, "启动权限请求对话框异常: " + e.getMessage(), e);
                    openAppDetailsSettings();
                }
            } else {
                // Android 12 及以下，直接跳转到设置页面
                openNotificationSettings();
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "requestNotificationPermission 执行异常: " + e.getMessage(), e);
            try {
                openAppDetailsSettings();
            } catch (Exception e2) {
                AppLog.logError(TAG, "打开应用设置页面也失败: " + e2.getMessage(), e2);
                // Reached only if openAppDetailsSettings itself throws. It normally catches its
                // own exceptions and reports false.
                notifyWebPagePermissionResult(false);
            }
        }
    }

    /**
     * 处理 JS 检查通知权限
     */
    public final void handleCheckNotificationPermission() {
        try {
            // Answers synchronously, unlike the request action.
            boolean hasPermission = hasNotificationPermission();
            AppLog.logDebug(TAG, "检测通知权限: " + hasPermission);
            // 通过 JS 回调方式通知网页权限状态
            notifyWebPagePermissionStatus(hasPermission);
        } catch (Exception e) {
            AppLog.logError(TAG, "checkNotificationPermission 执行异常: " + e.getMessage(), e);
            notifyWebPagePermissionStatus(false);
        }
    }

    /**
     * 检查是否有通知权限
     */
    public final boolean hasNotificationPermission() {
        try {
            // On 33+ the runtime POST_NOTIFICATIONS grant decides. Below that, and if the check
            // throws, the app-level notifications switch decides through
            // checkNotificationPermissionFallback.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 检查 POST_NOTIFICATIONS 权限
                try {
                    int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                    return permissionStatus == android.content.pm.PackageManager.PERMISSION_GRANTED;
                } catch (Exception e) {
                    AppLog.logError(TAG, "检查 POST_NOTIFICATIONS 权限异常: " + e.getMessage(), e);
                    // 降级方案：使用 NotificationManagerCompat
                    return checkNotificationPermissionFallback();
                }
            } else {
                // Android 12 及以下，使用 NotificationManager
                return checkNotificationPermissionFallback();
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "hasNotificationPermission 执行异常: " + e.getMessage(), e);
            // An exception that escapes both branches counts as not granted.
            return false;
        }
    }

    /**
     * 检查通知权限（降级方案）
     */
    public final boolean checkNotificationPermissionFallback() {
        try {
            // The manager is fetched only to test for null; the answer itself comes from
            // NotificationManagerCompat.areNotificationsEnabled.
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(
                    android.content.Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                return NotificationManagerCompat.from(this).areNotificationsEnabled();
            } else {
                AppLog.logWarn(TAG, "NotificationManager 为 null，使用默认值");
                // Unlike hasNotificationPermission's own catch, which yields false, a null manager
                // or an exception here yields true.
                return true;
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "checkNotificationPermissionFallback 执行异常: " + e.getMessage(), e);
            return true; // 发生异常时，返回 true 避免阻塞
        }
    }

    /**
     * 初始化通知权限请求启动器
     */
    public final void initNotificationPermissionLauncher() {
        try {
            // Registration happens only on 33+; below that the launcher stays null, and
            // handleRequestNotificationPermission never uses it there. registerForActivityResult
            // must run while the activity is being created, which is why onCreate calls this
            // first.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                try {
                    // The lambda sends the dialog's answer to onPermissionRequestResult and on to
                    // the page.
                    notificationPermissionLauncher = registerForActivityResult(
                            new ActivityResultContracts.RequestPermission(),
                            isGranted -> WebActivity.this.onPermissionRequestResult(isGranted));
                    AppLog.logDebug(TAG, "通知权限请求器初始化成功");
                } catch (Exception e) {
                    AppLog.logError(TAG, "初始化 ActivityResultLauncher 异常: " + e.getMessage(), e);
                    // 不抛出异常，允许应用继续运行
                    notificationPermissionLauncher = null;
                }
            } else {
                AppLog.logDebug(TAG, "Android 版本低于 13，不需要初始化权限请求器");
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "initNotificationPermissionLauncher 执行异常: " + e.getMessage(), e);
            notificationPermissionLauncher = null;
        }
    }

    /**
     * 权限请求结果回调
     */
    private void onPermissionRequestResult(Boolean isGranted) {
        try {
            AppLog.logDebug(TAG, "通知权限请求结果: " + isGranted);
            // The Boolean is unboxed into notifyWebPagePermissionResult's boolean parameter. A
            // null would throw here, and the catch then reports false.
            notifyWebPagePermissionResult(isGranted);
        } catch (Exception e) {
            AppLog.logError(TAG, "权限请求结果回调异常: " + e.getMessage(), e);
            // 即使回调异常，也尝试通知网页端默认失败
            notifyWebPagePermissionResult(false);
        }
    }

    /**
     * 通过 JS 通知网页权限请求结果
     */
    public final void notifyWebPagePermissionResult(boolean isGranted) {
        try {
            if (webView == null) {
                AppLog.logWarn(TAG, "myWebView 为 null，无法通知网页权限请求结果");
                return;
            }
            // 通过 JS 方式通知网页
            String paramJson = String.format("{\"isGranted\":%s}", isGranted);
            // Sent to the page's onNotificationPermissionResult handler. The request action, the
            // dialog callback and the delayed checks after settings all report through here.
            webView.invokeJs("onNotificationPermissionResult", paramJson);
            AppLog.logDebug(TAG, "通知网页权限请求结果: " + paramJson);
        } catch (Exception e) {
            AppLog.logError(TAG, "notifyWebPagePermissionResult 执行异常: " + e.getMessage(), e);
        }
    }

    /**
     * 通过 JS 通知网页权限状态（用于检查权限状态）
     */
    public final void notifyWebPagePermissionStatus(boolean hasPermission) {
        try {
            if (webView == null) {
                AppLog.logWarn(TAG, "myWebView 为 null，无法通知网页权限状态");
                return;
            }
            // 通过 JS 方式通知网页
            String paramJson = String.format("{\"hasPermission\":%s}", hasPermission);
            webView.invokeJs("onNotificationPermissionChecked", paramJson);
            AppLog.logDebug(TAG, "通知网页权限状态: " + paramJson);
        } catch (Exception e) {
            AppLog.logError(TAG, "notifyWebPagePermissionStatus 执行异常: " + e.getMessage(), e);
        }
    }

    /**
     * 打开通知设置页面（Android 13 以下）
     */
    public final void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            // On API 26+ this opens the app's notification settings, keyed by EXTRA_APP_PACKAGE;
            // older versions get the app details screen keyed by a package: URI.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Android 8.0+ 使用 APP_NOTIFICATION_SETTINGS
                try {
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());

                    // 检查系统是否支持该 Action
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        AppLog.logWarn(TAG, "系统不支持 ACTION_APP_NOTIFICATION_SETTINGS，使用降级方案");
                        openAppDetailsSettings();
                        // Returns early because openAppDetailsSettings schedules its own delayed
                        // check, so the page gets one result, not two.
                        return;
                    }

                    startActivity(intent);
                    AppLog.logDebug(TAG, "已打开应用通知设置页面");
                } catch (Exception e) {
                    AppLog.logError(TAG, "打开应用通知设置页面异常: " + e.getMessage(), e);
                    openAppDetailsSettings();
                    // Same early return after the fallback, for the same reason.
                    return;
                }
            } else {
                // Android 8.0 以下跳转到应用详情设置页面
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));

                // 检查系统是否支持该 Action
                if (intent.resolveActivity(getPackageManager()) == null) {
                    AppLog.logWarn(TAG, "系统不支持 ACTION_APPLICATION_DETAILS_SETTINGS");
                    // With no settings screen at all, the page gets false right away and no
                    // delayed check is scheduled.
                    notifyWebPagePermissionResult(false);
                    return;
                }

                startActivity(intent);
                AppLog.logDebug(TAG, "已打开应用设置页面");
            }

            // 延迟检查权限状态（可选，用于更新网页端）
            if (webView != null) {
                // Fires 500 ms after startActivity, whether or not the user has left the settings
                // screen. The page receives whatever hasNotificationPermission returns at that
                // moment, through the same handler as the dialog result.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean hasPermission = hasNotificationPermission();
                            notifyWebPagePermissionResult(hasPermission);
                        } catch (Exception e) {
                            AppLog.logError(TAG, "延迟检查权限状态异常: " + e.getMessage(), e);
                            notifyWebPagePermissionResult(false);
                        }
                    }
                }, 500);
            } else {
                AppLog.logWarn(TAG, "myWebView 为 null，无法延迟检查权限状态");
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "openNotificationSettings 执行异常: " + e.getMessage(), e);
            // 如果打开设置页面失败，尝试降级方案
            try {
                openAppDetailsSettings();
            } catch (Exception e2) {
                AppLog.logError(TAG, "打开应用设置页面也失败: " + e2.getMessage(), e2);
                notifyWebPagePermissionResult(false);
            }
        }
    }

    /**
     * 打开应用详情设置页面（降级方案）
     */
    public final void openAppDetailsSettings() {
        try {
            // Last fallback for every path. It ends in either a delayed check or an immediate
            // false to the page.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));

            // 检查系统是否支持该 Action
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                AppLog.logDebug(TAG, "已打开应用设置页面");

                // 延迟检查权限状态
                if (webView != null) {
                    // Same 500 ms delayed report as in openNotificationSettings. It is skipped
                    // only when webView is null.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean hasPermission = hasNotificationPermission();
                                notifyWebPagePermissionResult(hasPermission);
                            } catch (Exception e) {
                                AppLog.logError(TAG, "延迟检查权限状态异常: " + e.getMessage(), e);
                                notifyWebPagePermissionResult(false);
                            }
                        }
                    }, 500);
                }
            } else {
                AppLog.logError(TAG, "系统不支持 ACTION_APPLICATION_DETAILS_SETTINGS");
                notifyWebPagePermissionResult(false);
            }
        } catch (SecurityException e) {
            // Caught separately, but the outcome is the same as any other failure: a false result
            // for the page.
            AppLog.logError(TAG, "打开应用设置页面 SecurityException: " + e.getMessage(), e);
            notifyWebPagePermissionResult(false);
        } catch (Exception e) {
            AppLog.logError(TAG, "打开应用设置页面异常: " + e.getMessage(), e);
            notifyWebPagePermissionResult(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 恢复 WebView 的暂停定时器和布局刷新
        if (webView != null) {
            // Resumes what pauseWebView stopped in onPause. The null check covers a lifecycle call
            // arriving before initViews has run.
            webView.resumeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停 WebView 的定时器和布局计算
        if (webView != null) {
            // Paired with resumeWebView in onResume.
            webView.pauseWebView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 销毁 WebView
        if (webView != null) {
            // Runs after super.onDestroy. The field keeps its reference, so any delayed runnable
            // still queued on the view calls into the destroyed instance.
            webView.destroyWebView();
        }
    }

    @Override
    public void onBackPressed() {
        // 优先让 WebView 处理 goBack 操作（页面内返回）
        WebView webViewInstance = webView != null ? webView.getWebView() : null;
        // Steps back through page history first, and closes the activity only when there is no
        // earlier page.
        if (webViewInstance != null && webViewInstance.canGoBack()) {
            webViewInstance.goBack();
            return;
        }
        // WebView 无法后退时，执行默认的 Activity 返回处理
        super.onBackPressed();
    }

    /**
     * 启动 WebActivity
     * 
     * @param context 上下文
     * @param url     要加载的URL
     */
    public static void start(Context context, String url) {
        // A null context or an empty url logs an error and starts nothing, so loadUrl never sees
        // an empty "url" from this path.
        if (context == null || TextUtils.isEmpty(url)) {
            AppLog.logError(TAG, "start: context 或 url 为空");
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 启动 WebActivity（带标题）
     * 
     * @param context 上下文
     * @param url     要加载的URL
     * @param title   页面标题
     */
    public static void startWithTitle(Context context, String url, String title) {
        if (context == null || TextUtils.isEmpty(url)) {
            AppLog.logError(TAG, "start: context 或 url 为空");
            return;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        // An empty title is left out, so the page title fills the bar after onPageFinished.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        context.startActivity(intent);
    }

    /**
     * 静态方法：获取标题栏
     */
    public static CommTitleBarView getTitleBar(WebActivity activity) {
        // The static helpers read straight from the given instance with no null check, so a null
        // activity throws a NullPointerException.
        return activity.titleBar;
    }

    /**
     * 静态方法：处理 handleJsInvoke 调用
     */
    public static boolean dispatchJsInvoke(WebActivity activity, String action, String paramJsonStr) {
        return activity.handleJsInvoke(action, paramJsonStr);
    }

    /**
     * 静态方法：获取 WebView
     */
    public static MyWebView getWebView3(WebActivity activity) {
        // Returns the same field the instance methods use. The token callback reaches the view
        // through this accessor.
        return activity.webView;
    }

    /**
     * 静态方法：处理 hasNotificationPermission 调用
     */
    public static boolean hasPermissionFromActivity(WebActivity activity) {
        // Delegates to the instance check; the fallback rules in hasNotificationPermission apply
        // unchanged.
        return activity.hasNotificationPermission();
    }

    /**
     * 静态方法：处理 notifyWebPagePermissionResult 调用
     */
    public static void notifyPermissionResultOf(WebActivity activity, boolean isGranted) {
        // Sends the same onNotificationPermissionResult payload as the instance method, and does
        // nothing when that activity's webView is null.
        activity.notifyWebPagePermissionResult(isGranted);
    }
}
