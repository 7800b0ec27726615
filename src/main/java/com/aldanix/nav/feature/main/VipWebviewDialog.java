/*
 * Shows a full-screen, transparent, immersive dialog holding a MyWebView that loads a given url
 * inside a container sized to 90% of the screen. bindViews wires the close button and, after a
 * delay chosen by displayMode, configures the inner WebView, sizes the container and then calls
 * setupWebView, which installs the page-finished and JS listeners and loads the page. Messages
 * from the page go through handleJsInvoke: a VIP status change reloads VIP data through
 * VipManager, refreshes the host activity and closes the dialog, while a token request answers the
 * page with a cached or freshly requested H5 token through invokeJs. Because url and displayMode
 * are also kept in the arguments, a re-created dialog reads them back in onCreate, which the
 * fragment lifecycle runs before onCreateView binds the views.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.widget.MyWebView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppLog;
import app.util.JsonUtil;
import app.util.ScreenUtil;
import app.util.ToastUtil;
import app.util.VipManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipWebviewDialog extends BaseDialogFragment {

    public String url;
    public String displayMode;
    /**
     * Set in bindViews; every later step (delayed setup, listeners, JS calls) reads it, so none of
     * them may run before onCreateView.
     */
    public MyWebView webView;
    public FragmentActivity hostActivity;
    /**
     * Looked up only inside the first delayed runnable, so it stays null until that runnable has
     * run.
     */
    public LinearLayout containerLayout;

    /**
     * Shadowed by the local rootView parameter in bindViews, which is why the delayed code assigns
     * it through VipWebviewDialog.this.
     */
    public FrameLayout rootView;
    private static final String TAG = "webviewdialog";

    /**
     * displayMode must not be null. It is compared, ignoring case, with "scaleSimple" to pick the
     * start-up delays. url and displayMode are also kept in the arguments bundle, so a dialog the
     * system re-creates through the no-argument constructor reads them back in onCreate.
     */
    public VipWebviewDialog(String url, FragmentActivity hostActivity, String displayMode) {
        this.url = url;
        this.displayMode = displayMode;
        this.hostActivity = hostActivity;
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("display_mode", displayMode);
        setArguments(args);
    }

    /**
     * On this path hostActivity stays null; url and displayMode are filled from the arguments in
     * onCreate.
     */
    public VipWebviewDialog() {
    }

    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT; // 铺满全屏
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT; // 铺满全屏
    }

    @Override
    public float getDimAmount() {
        return 0f; // 无背景遮罩
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with the style set in onCreate, then forces the window to match
        // the parent in both directions so the web content can cover the whole screen.
        Dialog dialog = new Dialog(requireContext(), getTheme());
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            // 设置无背景
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // 移除背景变暗
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 允许窗口布局超出屏幕边界
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 隐藏状态栏和导航栏（沉浸式）
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        return dialog;
    }

    public MyWebView getWebView2() {
        return webView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);
        // Only the no-argument path leaves displayMode null; when the main constructor ran, the
        // values already in the fields are kept.
        if (displayMode == null && getArguments() != null) {
            url = getArguments().getString("url");
            displayMode = getArguments().getString("display_mode");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_vip_webview, container, false);
        bindViews(rootView);
        setCancelableFlag(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void bindViews(View rootView) {
        webView = rootView.findViewById(R.id.myWebView);
        View ivCloseWeb = rootView.findViewById(R.id.iv_close);
        ivCloseWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button tears down the WebView before dismissing.
                webView.destroyWebView();
                dismiss();

            }
        });
        // The loading indicator stays up until onPageFinished in setupWebView hides it.
        webView.showLoading();
        webView.postDelayed(new Runnable() {
            // Called on each layout change of the inner WebView and re-applies the right-side
            // scrollbar position; the layout values are not used.
            private void onInnerWebViewLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
            }

            @Override
            public void run() {
                // MyWebView can yield no inner WebView; the dialog then shows a toast and closes
                // instead of loading.
                if (webView.getWebView() == null) {
                    ToastUtil.showToast("webview初始化失败");
                    dismiss();
                    return;
                }
                // Kept hidden until onPageFinished makes it visible, so only the loading view
                // shows while the page loads.
                webView.getWebView().setVisibility(View.GONE);

                webView.getWebView().setVerticalScrollBarEnabled(true); // 显示垂直滚动条
                webView.getWebView().setHorizontalScrollBarEnabled(true); // 可选，水平滚动条
                webView.getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.getWebView().setScrollbarFadingEnabled(true); // 是否自动隐藏
                webView.getWebView().setScrollBarFadeDuration(1000); // 隐藏动画时长（毫秒）


                webView.getWebView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onInnerWebViewLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                containerLayout = rootView.findViewById(R.id.ll_view);
                VipWebviewDialog.this.rootView = rootView.findViewById(R.id.root_view);

                webView.setBackgroundColor(android.graphics.Color.WHITE);
                // Tapping root_view calls dismiss, the same as the close button but without destroying
                // the WebView first.
                VipWebviewDialog.this.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                // Posted so it runs after the container has been attached and has layout params;
                // the cast requires its parent to be a FrameLayout. Example: on a 1080x2400 screen
                // the container becomes 972x2160.
                containerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
                        params.width = (int) (ScreenUtil.getDefaultScreenWidth() * 0.9);
                        params.height = (int) (ScreenUtil.getDefaultScreenHeight() * 0.9);

                        containerLayout.setLayoutParams(params);
                    }
                });

                // 延迟后设置监听并加载页面
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupWebView();
                    }
                }, displayMode.equalsIgnoreCase("scaleSimple") ? 200 : 0);
            }
        }, displayMode.equalsIgnoreCase("scaleSimple") ? 200 : 0);
    }

    public final void setupWebView() {
        // Listeners are set before loadInitialUrl so the first page load already reports its
        // finish and its JS calls.
        webView.setOnPageFinishedListener(new MyWebView.OnPageFinishedListener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.hideLoading();
                if (webView.getWebView() != null) {
                    webView.getWebView().setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
            @Override
            public boolean onJsInvoke(String action, String paramJsonStr) {
                return handleJsInvoke(action, paramJsonStr);
            }
        });

        loadInitialUrl();
    }

    /**
     * 在MyWebView的onJsInvoke方法中添加处理
     */
    public final boolean handleJsInvoke(String action, String paramJsonStr) {
        AppLog.logDebug("webviewdialog", "handleJsInvoke: action=" + action + ", paramJsonStr=" + paramJsonStr);
        AppLog.logError("--xiaoming---mine-action:" + action + " param:" + paramJsonStr);
        if ("loadingFinish".equals(action)) {
            AppLog.logDebug("webviewdialog", "收到远程网页加载完成通知，切换到远程网页");
            return true;
        } else if ("vipStatusChanged".equals(action)) {
            String mode = "";
            String day = "";
            // Both values are cast to String, so the page must send duration_days and acquire_mode
            // as JSON strings; a missing or empty payload leaves both empty.
            if (paramJsonStr != null && !paramJsonStr.isEmpty()) {
                // 使用Gson解析JSON字符串
                Map<String, Object> dataMap = JsonUtil.fromJsonType(paramJsonStr, new TypeToken<Map<String, Object>>() {
                }.getType());
                if (dataMap != null) {
                    if (dataMap.containsKey("duration_days")) {
                        day = (String) dataMap.get("duration_days");
                    }
                    if (dataMap.containsKey("acquire_mode")) {
                        mode = (String) dataMap.get("acquire_mode");
                    }
                }
                AppLog.logError("--xiaoming--parame:", day + "--" + mode);
            }
            String finalMode = mode;
            String finalDay = day;
            // The callback refreshes whichever host activity type is present, then toasts and
            // always dismisses. Example: mode "pay" and day "30" gives "支付成功，您已获得30天会员"; any other
            // non-empty mode gives the 领取 text; if either value is empty no toast is shown.
            VipManager.getInstance().loadVip(true, new Function1<VipData, Unit>() {
                @Override
                public Unit invoke(VipData vipData) {
                    if (getActivity() != null) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).loadVipInfo(true);
                        } else if (getActivity() instanceof ScaleSimpleActivity) {
                            ((ScaleSimpleActivity) getActivity()).refreshVipState();
                        }
                    }
                    if (!TextUtils.isEmpty(finalDay) && !TextUtils.isEmpty(finalMode)) {
                        ToastUtil.showToast((finalMode.equalsIgnoreCase("pay") ? "支付成功，您已获得" : "领取成功，您已获得") + finalDay + "天会员");
                    }
                    dismiss();
                    return null;
                }
            });
            return true;
        } else if ("getH5TokenApp".equals(action)) {
            Map<String, Object> dataMap = null;
            if (paramJsonStr != null && !paramJsonStr.isEmpty()) {
                // 使用Gson解析JSON字符串
                dataMap = JsonUtil.fromJsonType(paramJsonStr, new TypeToken<Map<String, Object>>() {
                }.getType());
            }
            // The flag must be a JSON boolean for the cast; when true the cached token is cleared,
            // which forces the network request below.
            if (dataMap != null && dataMap.containsKey("clearPreviousH5Token")) {
                AppLog.logError("--xiaoming---geth5token: contain key");
                boolean mode = (boolean) dataMap.get("clearPreviousH5Token");
                AppLog.logError("--xiaoming---geth5token: contain key isclear:" + mode);
                if (mode) {
                    VipManager.getInstance().setH5Token(null);
                }
            }
            H5tokenData h5Data = VipManager.getInstance().getH5Token();
            // A cached token is sent back at once without a request.
            if (h5Data != null) {
                AppLog.logError("--xiaoming---geth5token from local");
                postInvokeJs(h5Data);
                return true;
            }
            VipManager.getInstance().requestH5Token(new Function1<H5tokenData, Unit>() {
                @Override
                public Unit invoke(H5tokenData h5tokenData) {
                    // A null result from the request is dropped, so the page gets no reply in that
                    // case.
                    if (h5tokenData == null) {
                        return null;
                    }
                    AppLog.logError("--xiaoming---geth5token from net");
                    // Caching the new token lets later getH5TokenApp calls skip the request.
                    VipManager.getInstance().setH5Token(h5tokenData);
                    postInvokeJs(h5tokenData);
                    return null;
                }
            });
            return true;
        }
        //其他地方,跟web沟通
        return false;
    }

    public final void postInvokeJs(H5tokenData data) {
        // Posting to the view runs invokeJs on the thread that owns the WebView, whatever thread
        // the token callback arrives on.
        webView.post(() -> invokeJs(data));
    }

    /**
     * Builds {"token":…,"expire_time":…}, then quotes that text as a JS string literal, so the
     * page function receives true and a JSON string, e.g.
     * window.__vehicleReceiveH5Token(true,"{\"token\":\"abc\",…}");.
     */
    private void invokeJs(H5tokenData data) {
        JSONObject sendData = new JSONObject();
        String jsCode;
        try {
            sendData.put("token", data.getToken());
            sendData.put("expire_time", data.getExpire_time());
            jsCode = "window.__vehicleReceiveH5Token("
                    + "true" + ","
                    + JSONObject.quote(sendData.toString())
                    + ");";
        } catch (JSONException ex) {
            // JSONException is rethrown unchecked, so it is not caught by the logging handler
            // below.
            throw new RuntimeException(ex);
        }
        try {
            // evaluateJavascript exists from KITKAT on; older versions run the script through
            // loadUrl instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getWebView().evaluateJavascript(jsCode, null);
            } else {
                webView.getWebView().loadUrl(jsCode);
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "invokeJs 执行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 加载初始URL
     */
    public final void loadInitialUrl() {
        // Nothing loads when url is null or empty, leaving the loading view shown.
        if (!TextUtils.isEmpty(url) && webView != null) {
            // Replaces the listener set in setupWebView: handleJsInvoke still runs for every
            // action, but onJsInvoke now returns false whatever it reports.
            webView.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
                @Override
                public boolean onJsInvoke(String action, String paramJsonStr) {
                    handleJsInvoke(action, paramJsonStr);
                    return false;
                }
            });
            webView.loadPage(url);
        }
    }
}
