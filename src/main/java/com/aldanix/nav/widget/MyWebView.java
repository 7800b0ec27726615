package com.aldanix.nav.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.mojoxing.light.R;

import app.util.AnalyticsUtil;
import app.util.AppLog;
import app.util.CarSettingsLauncher;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import app.util.NetworkUtil;
import app.util.SpHelper;
import app.util.ThreadUtils;

/**
 * 封装的 WebView 组件
 * 包含 WebView、无网络页面、加载过渡页面和重试功能
 */
public class MyWebView extends FrameLayout {
	private static final String TAG = "MyWebView";

	// WebView 相关
	private WebView webView;
	/**
	 * Views looked up from the layout stay null if the layout lacks the id, so every use of them
	 * is null-checked.
	 */
	private LinearLayout noNetworkLayout;
	private Button retryButton;
	private TextView errorMessageView;
	private FrameLayout loadingLayout;  // 加载过渡视图
	private ImageView loadingIcon;       // 加载图标
	private RotateAnimation loadingAnimation;  // 旋转动画
	/**
	 * Main-looper handler used only to post and remove the timeout runnable; it stays null if
	 * inflation throws first.
	 */
	private Handler handler;
	/**
	 * Starting at 0 lets the first retry pass the 2-second check, because the current wall-clock
	 * time is far larger than 2000.
	 */
	private long lastRetryTime = 0;  // 上次重试时间，用于防抖

	// 超时检测相关
	private Runnable timeoutRunnable;
	/**
	 * Last URL given to loadPage; the pre-API-23 error callback compares failing URLs against it
	 * and retry reloads it.
	 */
	private String currentUrl;
	/**
	 * Set by either finish path; the timeout runnable only shows the error panel while this is
	 * still false.
	 */
	private boolean loadFinished = false;  // 页面是否加载完成
	/**
	 * True from showNoNetwork until a finish callback clears it; while it is true loadPage does
	 * not make the WebView visible.
	 */
	private boolean errorShown = false;  // 是否已显示错误，避免重复显示
	/**
	 * One-shot gate for a load: showNoNetwork and onLoadingFinish return early once it is set, and
	 * only loadPage and retry clear it.
	 */
	private boolean loadEnded = false;  // 加载是否已结束（避免多次处理）

	// 自定义 WebViewClient 支持
	private WebViewClient customWebViewClient;

	// JS 交互监听器
	private OnJsInvokeListener jsInvokeListener;

	// 页面加载完成监听器
	private OnPageFinishedListener pageFinishedListener;

	/**
	 * 页面加载完成监听器接口
	 */
	public interface OnPageFinishedListener {
		/**
		 * 页面加载完成回调
		 * @param view WebView 实例
		 * @param url 页面 URL
		 */
		void onPageFinished(WebView view, String url);
	}

	/**
	 * JS 交互监听器接口
	 */
	public interface OnJsInvokeListener {
		/**
		 * JS 调用 Native 方法时的回调
		 * @param action 动作标识
		 * @param paramJsonStr 参数 JSON 字符串
		 * @return true 表示已处理，false 表示未处理
		 */
		boolean onJsInvoke(String action, String paramJsonStr);
	}

	// 重试监听器
	private OnRetryListener retryListener;

	/**
	 * When set, retry calls this instead of reloading currentUrl, so the listener becomes
	 * responsible for starting the next load.
	 */
	public interface OnRetryListener {
		void onRetry();
	}

	/**
	 * Only the attribute-taking constructors exist, so the view is meant to be created from an XML
	 * layout.
	 */
	public MyWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * 初始化视图
	 */
	private void initViews(Context context) {
		// An exception from inflating or wiring the layout lands in the catch below, which
		// replaces all content with a centered message and leaves webView null so every
		// WebView-dependent method returns early.
		try {
			// 加载布局
			LayoutInflater.from(context).inflate(R.layout.widget_my_webview, this, true);

			// 初始化子视图
			webView = findViewById(R.id.webView);
			noNetworkLayout = findViewById(R.id.ll_no_network);
			retryButton = findViewById(R.id.btn_retry);
			errorMessageView = findViewById(R.id.tv_error_message);
			loadingLayout = findViewById(R.id.ll_loading);
			loadingIcon = findViewById(R.id.iv_loading);

			// 初始化加载动画
			initLoadingAnimation();

			// 初始化 Handler
			handler = new Handler(Looper.getMainLooper());

			// 初始化 WebView
			initWebView();

			// 设置重试按钮点击事件
			if (retryButton != null) {
	            // Button clicks go through retry, which applies the 2-second debounce before
	            // reloading.
	            retryButton.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    retry();
	                }
	            });
			}
		} catch (Exception e) {
			// 如果 WebView 不可用，记录错误但不影响其他功能
			AppLog.logError(TAG, "WebView 不可用，功能不启用: " + e.getMessage(), e);
			// 清理可能已添加的视图，添加一个简单的错误提示
			removeAllViews();
			TextView errorText = new TextView(context);
			errorText.setText("WebView 不可用");
			errorText.setTextSize(16);
			// ARGB value: fully opaque mid gray.
			errorText.setTextColor(0xFF666666);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			);
			params.gravity = Gravity.CENTER;
			errorText.setLayoutParams(params);
			addView(errorText);
			// 确保 WebView 为 null，后续不再使用
			webView = null;
		}
	}

	/**
	 * 初始化加载动画
	 */
	private void initLoadingAnimation() {
		// 创建旋转动画，循环旋转
		loadingAnimation = new RotateAnimation(
				0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);
		// With the linear interpolator set below, one turn per 2000 ms is a steady 180 degrees per
		// second, repeated until hideLoading clears it.
		loadingAnimation.setDuration(2000);  // 2秒旋转一周（匀速）
		loadingAnimation.setRepeatCount(android.view.animation.Animation.INFINITE);
		loadingAnimation.setInterpolator(new android.view.animation.LinearInterpolator());  // 匀速旋转
	}

	/**
	 * 初始化 WebView 设置
	 */
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	private void initWebView() {
		// 检查 WebView 是否可用
		if (webView == null) {
			// showNoNetwork here sets loadEnded and errorShown during construction; loadPage
			// clears loadEnded later but not errorShown.
			AppLog.logError(TAG, "WebView 为 null，无法初始化");
			showNoNetwork();
			if (errorMessageView != null) {
				errorMessageView.setText("WebView 不可用，请检查系统设置");
			}
			return;
		}

		try {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			// setSupportZoom(false) below means the built-in zoom enabled here is not offered to
			// the user.
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setSupportZoom(false);
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are expired and goes to
		// the network only on a cache miss, so a reload can show older content.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先用缓存
		webSettings.setDomStorageEnabled(true); // 支持本地存储
		
		// 渠道 1008：按屏幕宽度缩放文字
		if (DeviceInfo.getChannel2().equals("1008")) {
			// Scales the text zoom with screen width against a 1080-pixel base of 80 percent: 1080
			// px gives 80, 720 px gives 53 after the int cast truncates 53.33.
			webSettings.setTextZoom((int)(getResources().getDisplayMetrics().widthPixels / 1080f * 80f));
		}
			
			// 禁用滚动条
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			
			// 注入 JS 接口
			webView.addJavascriptInterface(new JsBridge(), "AndroidBridge");
		} catch (Exception e) {
			// Returning from this catch also skips installing the client below, so none of this
			// class's load callbacks run for this WebView.
			AppLog.logError(TAG, "WebView 初始化失败: " + e.getMessage(), e);
			// WebView 初始化失败，显示错误提示
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
			showNoNetwork();
			if (errorMessageView != null) {
				errorMessageView.setText("WebView 不可用，请检查系统设置");
			}
			return;
		}

		// customWebViewClient is read inside each callback, so setting it after construction still
		// takes effect.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 调用自定义 WebViewClient 如果存在
				if (customWebViewClient != null) {
					// The custom client sees the finish before this class updates its own state
					// and views.
					customWebViewClient.onPageFinished(view, url);
				}

				// 备用方案：页面加载完成但未收到 loadingFinish 时，也隐藏loading
				if (!loadEnded) {
					loadFinished = true;
					loadEnded = true;
					errorShown = false;
					cancelTimeoutCheck();
					// A zero delay queues the view changes on the main looper behind the current
					// callback rather than running them inline.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							// 隐藏loading
							hideLoading();
							// 显示WebView，确保WebView可见
							showWebView();
						}
					}, 0);
				}
				// 调用页面加载完成监听器（如果存在）
				if (pageFinishedListener != null) {
					// Called on every finish, including ones that arrive after the load already
					// ended.
					pageFinishedListener.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// 调用自定义 WebViewClient 如果存在
				// From API 23 this overload is reached only through the newer one's super call,
				// and the newer one forwards to the custom client itself.
				if (customWebViewClient != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
				}
				AppLog.logError(TAG, "WebView加载错误: code=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);
				// 只在主框架的主要网络错误时显示，子资源错误不显示
				boolean isMainFrameError = (currentUrl != null && failingUrl != null && 
						(failingUrl.equals(currentUrl) || failingUrl.equals(view.getUrl())));
				if (isMainFrameError) {
					// 只在网络错误时显示无网络页面
					if (isNetworkError(errorCode)) {
						AppLog.logWarn(TAG, "检测到主框架主要网络错误，显示无网络页面");
						// 取消超时检测
						cancelTimeoutCheck();
						// showNoNetwork sets loadEnded, so a pending timeout would do nothing
						// anyway; cancelling just drops the queued runnable.
						showNoNetwork();
					} else {
						AppLog.logDebug(TAG, "主框架非主要网络错误，不显示无网络页面");
					}
				} else {
					AppLog.logDebug(TAG, "子资源加载错误，不显示无网络页面: " + failingUrl);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// The super call can run the older overload above too; whichever reaches
				// showNoNetwork first shows the panel and the second returns on loadEnded.
				super.onReceivedError(view, request, error);
				// 调用自定义 WebViewClient 如果存在
				if (customWebViewClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					customWebViewClient.onReceivedError(view, request, error);
				}
				// 只在主框架的主要网络错误时显示，子资源错误不显示
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
					int errorCode = error.getErrorCode();
					AppLog.logError(TAG, "WebView主框架加载错误: code=" + errorCode + ", description=" + error.getDescription().toString());
					// 只在网络错误时显示无网络页面
					if (isNetworkError(errorCode)) {
						AppLog.logWarn(TAG, "检测到主框架主要网络错误，显示无网络页面");
						// 取消超时检测
						cancelTimeoutCheck();
						showNoNetwork();
					} else {
						AppLog.logDebug(TAG, "主框架非主要网络错误，不显示无网络页面");
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					AppLog.logDebug(TAG, "子资源加载错误，不显示无网络页面: " + request.getUrl());
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				// HTTP status failures never show the no-network panel; for a main-frame request
				// the only effect is clearing the "active" table through SpHelper, and the custom
				// client is not told.
				if (request.isForMainFrame()) {
					// Posted to the main handler, so the clear runs after this callback returns.
					ThreadUtils.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							SpHelper.clearTable("active");
						}
					});
				}
			}

			// 重写 shouldOverrideUrlLoading，优先交给自定义 WebViewClient 处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// The request overload is forwarded only on API 24 and later; when nothing handles
				// it, super decides, which lets the WebView load the URL itself.
				boolean handled = false;
				// 调用自定义 WebViewClient 如果存在
				if (customWebViewClient != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						handled = customWebViewClient.shouldOverrideUrlLoading(view, request);
					}
					if (handled) {
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL; false lets it load
				// normally.
				boolean handled = false;
				// 调用自定义 WebViewClient 如果存在
				if (customWebViewClient != null) {
					handled = customWebViewClient.shouldOverrideUrlLoading(view, url);
					if (handled) {
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

	}

	/**
	 * WebView JS 接口桥接类
	 */
	@SuppressLint("JavascriptInterface")
	private class JsBridge {
		/**
		 * JavaScript-interface methods run on a WebView background thread, so all work, including
		 * view changes, is posted to the main thread below.
		 */
		@JavascriptInterface
        public void invokeApp(final String action, final String paramJsonStr) {
			AppLog.logDebug(TAG, "invokeApp called: action= " + action + ", paramJsonStr= " + paramJsonStr);

			// 切回主线程
			ThreadUtils.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// The WebView may have been destroyed between the script call and this posted
					// runnable.
					if (webView == null) {
						return;
					}

					// Posting again through the WebView makes onLoadingFinish run after the
					// listener and handleAction calls below in this same runnable.
					if ("loadingFinish".equals(action)) {
						// 等页面真正渲染完成
						webView.post(new Runnable() {
							@Override
							public void run() {
								onLoadingFinish();
							}
						});
					}
					
					// 调用监听器
					boolean handled = false;
					if (jsInvokeListener != null) {
						// Returning true skips the built-in handling; for loadingFinish the
						// listener is called too and the finish above is still queued.
						handled = jsInvokeListener.onJsInvoke(action, paramJsonStr);
					}
					
					// 如果监听器未处理，执行默认逻辑
					if (!handled) {
						handleAction(action, paramJsonStr);
					}
				}
			});
		}
	}

	/**
	 * 调用网页中的 invokeJs 方法
	 */
    public void invokeJs(String action, String paramJsonStr) {
		// Null after a failed init or after destroyWebView, so page calls are dropped with only a
		// log line.
		if (webView == null) {
			AppLog.logError(TAG, "invokeJs: webView is null");
			return;
		}
		if (action == null || action.isEmpty()) {
			AppLog.logError(TAG, "invokeJs: action is null or empty");
			return;
		}
		if (paramJsonStr == null || paramJsonStr.isEmpty()) {
			// Empty parameters become "{}" so the page always receives a JSON object text.
			paramJsonStr = "{}";
		}
		// 构建 JavaScript 代码
		String jsCode = String.format("javascript:(function(){if(typeof invokeJs === 'function'){invokeJs('%s', '%s');}})();", 
				escapeJs(action), escapeJs(paramJsonStr));
		
		// Example: action "onX" with {"a":1} is escaped to invokeJs('onX', '{\"a\":1}'), which the
		// page reads back as {"a":1}; the typeof guard makes it a no-op when the page defines no
		// invokeJs.
		AppLog.logDebug(TAG, "invokeJs: action=" + action + ", paramJsonStr=" + paramJsonStr);
		
		try {
			// evaluateJavascript exists from API 19; earlier versions run the same javascript: URL
			// through loadUrl. The result callback is null, so the page's return value is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(jsCode, null);
			} else {
				webView.loadUrl(jsCode);
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "invokeJs 执行失败: " + e.getMessage(), e);
		}
	}

	/**
	 * 判断是否为网络错误
	 * 只在主要网络错误时显示无网络页面
	 * ERROR_TIMEOUT (-8): 连接超时
	 * ERROR_HOST_LOOKUP (-2): DNS解析失败
	 * ERROR_CONNECT (-6): 连接失败
	 */
	private boolean isNetworkError(int errorCode) {
		// Any other code, for example an SSL or file error, is only logged and leaves the current
		// views as they are.
		return errorCode == WebViewClient.ERROR_TIMEOUT  // 连接超时
			|| errorCode == WebViewClient.ERROR_HOST_LOOKUP  // DNS解析失败
			|| errorCode == WebViewClient.ERROR_CONNECT;  // 连接失败
	}

	/**
	 * 加载本地 assets 页面
	 */
	public void loadAssetsPage(String assetsPath) {
		// Null or empty input is rejected before any load state changes.
		if (assetsPath == null || assetsPath.isEmpty()) {
			AppLog.logError(TAG, "assetsPath 不能为空");
			return;
		}
		String assetsUrl = "file:///android_asset/";

		String path = assetsPath.startsWith("/") ? assetsPath.substring(1) : assetsPath;
		assetsUrl+=path;
		AppLog.logDebug(TAG, "加载本地 assets 文件: " + assetsUrl);
		loadPage(assetsUrl);
	}

	public void loadPage(String url) {
		// Per-load state is reset here, but errorShown is not; only a finish callback clears it.
		currentUrl = url;
		loadFinished = false;
		loadEnded = false;  // 重置加载结束标志
		cancelTimeoutCheck();

		// 本地内容加载，无需做网络检测（assets/res 内置页不受断网影响）
		boolean isLocalAsset = url != null && (url.startsWith("file:///android_asset/") || url.startsWith("file:///android_res/") || url.startsWith("file://"));

		if (!NetworkUtil.isNetworkConnected() && !isLocalAsset) {
			showNoNetwork();
			return;
		}

		// 只有在未显示错误时才显示 WebView
		if (!errorShown) {
			// After an earlier error the WebView stays hidden here until a finish callback clears
			// errorShown and shows it.
			showWebView();
		}

		// With a null URL the state is reset but nothing loads and no timeout is armed.
		if (webView != null && url != null) {
			try {
				AppLog.logError("--zhangsan-- geturl: " + url);
				webView.loadUrl(url);
				// 本地文件不需要超时检测
				if (!isLocalAsset) {
					// Only network URLs get the timeout; file pages rely on the finish callbacks
					// alone.
					startTimeoutCheck();
				} else {
					AppLog.logDebug(TAG, "加载本地文件，跳过10秒超时检测");
				}
			} catch (Exception e) {
				// WebView 不可用时，显示错误提示而不是让应用崩溃
				AppLog.logError(TAG, "WebView 加载 URL 失败: " + e.getMessage(), e);
				// If loadUrl throws, the timeout was never started; the message set next overrides
				// the text showNoNetwork chose.
				showNoNetwork();
				if (errorMessageView != null) {
					errorMessageView.setText("WebView 不可用，请检查系统设置");
				}
			}
		}
	}

	/**
	 * 处理具体 action
	 */
	private void handleAction(String action, String paramJsonStr) {
		try {
			// A null action makes the switch throw, and the outer catch logs it.
			switch (action) {
				case "closeWebPage":
					closePage();
					break;
				case "checkNotificationPermission":
					try {
						checkNotificationPermission();
					} catch (Exception e) {
						AppLog.logError(TAG, "checkNotificationPermission 异常: " + e.getMessage());
						// Any failure is reported to the page as hasPermission false.
						notifyWebPagePermissionStatus(false);
					}
					break;
				case "requestNotificationPermission":
					try {
						requestNotificationPermission();
                        // The event is tracked only if the request returned without throwing.
                        AnalyticsUtil.trackEvent("page_manual_notify_permission");
					} catch (Exception e) {
						AppLog.logError(TAG, "requestNotificationPermission 异常: " + e.getMessage(), e);
						notifyWebPagePermissionResult(false);
					}
					break;
				case "requestAutoStartPermission":
					// 防止重复跳转
					if (ClickThrottle.allowClick()) {
						try {
							CarSettingsLauncher.launchBrandSettings(getContext());
                            AnalyticsUtil.trackEvent("page_manual_auto_launch");
						} catch (Exception e) {
							AppLog.logError(TAG, "requestAutoStartPermission 异常: " + e.getMessage(), e);
						}
					}
					break;
				// This is reached when the JS listener did not handle loadingFinish. It is
				// posted behind the bridge's own posted onLoadingFinish, so it is normally a no-op.
				case "loadingFinish":
					webView.post(new Runnable() {
						@Override
						public void run() {
							onLoadingFinish();
						}
					});
					break;
				case "goBack":
					goBack();
					break;
				// Accepted with no built-in effect, so it is not logged as unhandled.
				case "requestContactUs":
					break;
				case "requestBaseFunction":
                    AnalyticsUtil.trackEvent("page_manual_base_click");
					break;
				case "requestOperationDetail":
                    AnalyticsUtil.trackEvent("page_manual_floating_click");
					break;
				default:
					AppLog.logDebug(TAG, "handleDefaultAction: 未处理的通用 action=" + action);
					break;
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "handleDefaultAction 处理失败: " + e.getMessage());
			e.printStackTrace();
			// 确保异常不影响应用继续运行
		}
	}

	/**
	 * Only a Context that is itself an Activity is finished; a wrapper around an Activity is not
	 * unwrapped, so nothing closes.
	 */
	private void closePage() {
		Context context = getContext();
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.finish();
		} else {
			AppLog.logWarn(TAG, "handleCloseWebPage: Context 不是 Activity，无法关闭页面");
		}
	}

	/**
	 * Steps back through WebView history while possible, then closes the hosting Activity; any
	 * exception also closes it.
	 */
	private void goBack() {
		try {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				closePage();
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "handleGoBack 执行失败: " + e.getMessage(), e);
			// 确保异常不影响应用继续运行
			closePage();
		}
	}



	/**
	 * 页面加载完成回调（JS 调用 loadingFinish）
	 *
	 * 说明：
	 * - 由 JavaScript 调用 window.AndroidBridge.invokeApp("loadingFinish") 触发
	 * - loadFinished: 标记 JS 已通知 Native
	 * - loadEnded: 标记整个加载流程已结束，用于过滤后续回调
	 * - errorShown: 表示当前未展示错误页
	 * - 结束超时任务，隐藏 Loading 并显示 WebView
	 */
	private void onLoadingFinish() {
		AppLog.logDebug(TAG, "收到 loadingFinish，页面加载完成");
		// Set before the loadEnded check, so a loadingFinish that arrives after an error still
		// marks the page finished.
		loadFinished = true;
		if (loadEnded) {
			AppLog.logDebug(TAG, "加载已结束，不再处理 loadingFinish");
			return;
		}
		loadEnded = true;
		errorShown = false;
		// 隐藏loading
		hideLoading();
		cancelTimeoutCheck();
		// 显示WebView
		showWebView();
	}

	/**
	 * 显示加载视图
	 */
	public void showLoading() {
		// loadPage does not call this, so a caller wanting the overlay on the first load shows it
		// itself; retry calls it.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			// 启动旋转动画
			if (loadingIcon != null && loadingAnimation != null) {
				loadingIcon.startAnimation(loadingAnimation);
			}
			AppLog.logDebug(TAG, "显示 Loading 视图");
		}
	}

	/**
	 * 隐藏加载视图
	 */
	public void hideLoading() {
		// Calling it again after the overlay is gone changes nothing further.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
			// 停止旋转动画
			if (loadingIcon != null) {
				loadingIcon.clearAnimation();
			}
			AppLog.logDebug(TAG, "隐藏 Loading 视图");
		}
	}

	/**
	 * 显示 WebView
	 */
	private void showWebView() {
		// Leaves the loading overlay alone; callers hide it separately.
		if (noNetworkLayout != null) {
			noNetworkLayout.setVisibility(View.GONE);
		}
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示无网络视图
	 */
	private void showNoNetwork() {
		// 避免重复显示错误视图
		if (loadEnded) {
			// Keeps one outcome per load: once a finish or an earlier error ended it, repeated
			// errors and the timeout do nothing.
			AppLog.logDebug(TAG, "加载已结束，不再显示无网络页面");
			return;
		}
		loadEnded = true;  // 标记加载已结束
		errorShown = true;  // 标记已显示错误

		// 收到错误时先隐藏loading，确保错误页面能够显示
		hideLoading();

		// 根据网络类型和错误类型，显示合适的提示信息
		if (errorMessageView != null) {
			// The text depends on connectivity at display time, not on the error code, so a DNS
			// failure while connected shows the timeout message.
			if (NetworkUtil.isNetworkConnected()) {
				// 网络已连接，但连接超时或加载失败
				errorMessageView.setText("网络连接超时，请检查后重试");
			} else {
				// 网络未连接
				errorMessageView.setText("无法连接到网络");
			}
		}

		if (noNetworkLayout != null) {
			noNetworkLayout.setVisibility(View.VISIBLE);
		}
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
	}


	/**
	 * 重试加载
     *
     * 带防抖机制，防止重试按钮点击过于频繁；
     * 显示 Loading 视图，并重置 loadEnded 和 loadFinished，允许重新加载
     */
	private void retry() {
		// Wall-clock millis; an ignored click does not update lastRetryTime, so the window counts
		// from the last accepted click.
		long currentTime = System.currentTimeMillis();
		long timeSinceLastRetry = currentTime - lastRetryTime;
		
		// 防抖：如果距离上次重试时间小于 2 秒，忽略本次点击
		if (timeSinceLastRetry < 2000) {
			AppLog.logDebug(TAG, "重试按钮点击过于频繁，忽略本次点击");
			return;
		}
		
		// 更新上次重试时间
		lastRetryTime = currentTime;
		
		// 重置加载状态，允许重新加载
		loadEnded = false;
		// These resets matter when a retry listener does the reload, since loadPage, which also
		// resets them, may not be called.
		loadFinished = false;
		
		// 显示 Loading
		showLoading();
		
		// With a listener set, currentUrl is not reloaded here.
		if (retryListener != null) {
			retryListener.onRetry();
		} else if (currentUrl != null) {
			// With no URL ever loaded, retry only shows the loading overlay.
			loadPage(currentUrl);
		}
	}


	/**
	 * 开始超时检测
	 * 10秒内未收到 loadingFinish 就显示无网络提示
	 */
	private void startTimeoutCheck() {
		// 取消之前的超时检测
		cancelTimeoutCheck();

		// Checks loadFinished rather than loadEnded; if an error already ended the load,
		// showNoNetwork returns early.
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// 如果10秒后还没收到 loadingFinish，显示无网络提示
				if (!loadFinished) {
					AppLog.logWarn(TAG, "网页10秒内未收到 loadingFinish，显示无网络提示");
					showNoNetwork();
				}
			}
		};
		// Runs on the main thread through the main-looper handler; a load started at 0 s with no
		// finish by 10 s shows the panel.
		handler.postDelayed(timeoutRunnable, 10000); // 10秒
		AppLog.logDebug(TAG, "启动10秒超时检测");
	}

	/**
	 * 取消超时检测
	 */
	private void cancelTimeoutCheck() {
		// Nulling the field after removal makes a second cancel a no-op.
		if (handler != null && timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
			AppLog.logDebug(TAG, "取消10秒超时检测");
		}
	}

	/**
	 * 获取 WebView 实例
	 */
	public WebView getWebView() {
		// Null after a failed init or after destroyWebView.
		return webView;
	}


	/**
	 * 设置自定义 WebViewClient
	 * 用于处理额外的 WebView 交互
	 */
	public void setCustomWebViewClient(WebViewClient client) {
		// Passing null stops forwarding; the WebView's own client installed in initWebView is
		// unchanged.
		this.customWebViewClient = client;
	}


	/**
	 * 设置重试监听器
	 */
	public void setOnRetryListener(OnRetryListener listener) {
		this.retryListener = listener;
	}

	/**
	 * 设置 JS 交互监听器
	 */
	public void setOnJsInvokeListener(OnJsInvokeListener listener) {
		this.jsInvokeListener = listener;
	}

	/**
	 * 设置页面加载完成监听器
	 */
	public void setOnPageFinishedListener(OnPageFinishedListener listener) {
		this.pageFinishedListener = listener;
	}


	/**
	 * 暂停 WebView
	 */
	public void pauseWebView() {
		// pauseTimers pauses JavaScript timers and layout for every WebView in the process, not
		// only this one.
		if (webView != null) {
			try {
				webView.onPause();
				webView.pauseTimers();
			} catch (Exception e) {
				AppLog.logError(TAG, "WebView onPause 失败: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * 恢复 WebView
	 */
	public void resumeWebView() {
		if (webView != null) {
			try {
				// Resumes in the reverse order of pauseWebView.
				webView.resumeTimers();
				webView.onResume();
			} catch (Exception e) {
				AppLog.logError(TAG, "WebView onResume 失败: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * 销毁 WebView
	 */
	public void destroyWebView() {
		// 取消超时检测
		cancelTimeoutCheck();

		// 停止 Loading 动画
		hideLoading();
		// After this, showLoading no longer animates the icon, because it checks the animation for
		// null.
		if (loadingAnimation != null) {
			loadingAnimation.cancel();
			loadingAnimation = null;
		}

		// Listeners and the bridge are detached and the view removed from its parent before
		// destroy, which WebView requires to be called on a detached view.
		if (webView != null) {
			try {
				// 停止加载
				webView.stopLoading();
				// 清空历史记录
				webView.clearHistory();
				// 清除缓存
				webView.clearCache(true);
				// 移除所有子视图
				webView.removeAllViews();
				// 清除相关监听
				webView.setWebViewClient(null);
				webView.setWebChromeClient(null);
				webView.removeJavascriptInterface("AndroidBridge");
				// 从父视图中移除
				if (webView.getParent() instanceof android.view.ViewGroup) {
					((android.view.ViewGroup) webView.getParent()).removeView(webView);
				}
				// 销毁 WebView
                webView.destroyDrawingCache();
				webView.destroy();
				AppLog.logError(TAG, "WebView 销毁");
			} catch (Exception e) {
				AppLog.logError(TAG, "WebView 销毁失败: " + e.getMessage(), e);
			} finally {
				// Cleared even when teardown throws, so every later method skips the WebView.
				webView = null;
				AppLog.logError(TAG, "WebView =null");
			}
		}
	}


	/**
	 * 转义 JavaScript 字符串
	 */
	private String escapeJs(String str) {
		// Null becomes the empty string, which invokeJs then embeds as an empty JavaScript string.
		if (str == null) {
			return "";
		}
		// Backslashes are escaped first so the backslashes added by later replacements are not
		// doubled: it's becomes it\'s and a\b becomes a\\b.
		return str.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t");
	}


	// ==================== 通知权限相关方法 ====================

	/**
	 * 检查通知权限并通知网页
	 */
	private void checkNotificationPermission() {
		// The result goes to the page through invokeJs as onNotificationPermissionChecked.
		try {
			boolean hasPermission = hasNotificationPermission();
			AppLog.logDebug(TAG, "检测通知权限: " + hasPermission);
			notifyWebPagePermissionStatus(hasPermission);
		} catch (Exception e) {
			AppLog.logError(TAG, "checkNotificationPermission 执行异常: " + e.getMessage(), e);
			notifyWebPagePermissionStatus(false);
		}
	}

	/**
	 * 检查是否有通知权限
	 * Android 13+ 检查 POST_NOTIFICATIONS 权限，其余版本使用备用方案
	 */
	private boolean hasNotificationPermission() {
		try {
			Context context = getContext();
			// On API 33 and later only the runtime permission is checked; earlier versions ask
			// NotificationManagerCompat whether notifications are enabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
				try {
					return ContextCompat.checkSelfPermission(context,
							Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
				} catch (Exception e) {
					// 捕获可能的异常，改用备用方案
					AppLog.logError(TAG, "检查 POST_NOTIFICATIONS 权限异常: " + e.getMessage(), e);
					// 使用 NotificationManagerCompat 作为备用方案
					return queryNotificationPermission();
				}
			} else {
				return queryNotificationPermission();
			}
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "hasNotificationPermission 执行异常: " + e.getMessage(), e);
			// Any failure counts as no permission here, unlike queryNotificationPermission, which
			// falls back to true.
			return false;
		}
	}

	/**
	 * 检查通知权限（备用方案）
	 */
	private boolean queryNotificationPermission() {
		try {
			Context context = getContext();
			// The platform manager is fetched only as a presence check; the answer itself comes
			// from NotificationManagerCompat.
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 使用 NotificationManagerCompat 检查（兼容方式）
			if (notificationManager != null) {
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
				return notificationManagerCompat.areNotificationsEnabled();
			} else {
				// 如果 NotificationManager 为 null，返回默认值
				AppLog.logWarn(TAG, "NotificationManager 为 null，使用默认值");
				// A missing manager and any exception both report true.
				return true;
			}
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "checkNotificationPermissionFallback 执行异常: " + e.getMessage(), e);
			// 返回默认值，假设有权限（避免阻止用户操作）
			return true;
		}
	}

	/**
	 * 请求通知权限：跳转到系统设置页面
	 */
	private void requestNotificationPermission() {
		// API 33 and later open the app details page; earlier versions open the notification
		// settings page. Both paths report back through onNotificationPermissionResult.
		try {
			Context context = getContext();
			// Android 13 (API 33) 及以上：直接打开应用设置页面
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				AppLog.logDebug(TAG, "Android 13+ 打开应用设置页面请求通知权限");
				openAppSettings();
			} else {
				// Android 12 及以下：跳转到应用通知设置页面
				openNotificationSettings();
			}
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "requestNotificationPermission 执行异常: " + e.getMessage(), e);
			try {
				openAppSettings();
			} catch (Exception e2) {
				AppLog.logError(TAG, "打开应用设置页面也失败: " + e2.getMessage(), e2);
				// The page hears false only when even the app settings page cannot be opened.
				notifyWebPagePermissionResult(false);
			}
		}
	}

	/**
	 * 通知网页权限请求结果
	 * @param isGranted 权限是否已授予
	 */
	private void notifyWebPagePermissionResult(boolean isGranted) {
		try {
			// Example: true yields {"isGranted":true}, sent to the page's
			// onNotificationPermissionResult.
			String jsonParams = String.format("{\"isGranted\":%s}", isGranted ? "true" : "false");
			invokeJs("onNotificationPermissionResult", jsonParams);
			AppLog.logDebug(TAG, "通知网页权限请求结果: " + jsonParams);
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "notifyWebPagePermissionResult 执行异常: " + e.getMessage(), e);
		}
	}

	/**
	 * 通知网页权限状态
	 * @param hasPermission 是否有权限
	 */
	private void notifyWebPagePermissionStatus(boolean hasPermission) {
		try {
			// Example: false yields {"hasPermission":false}, sent to
			// onNotificationPermissionChecked.
			String jsonParams = String.format("{\"hasPermission\":%s}", hasPermission ? "true" : "false");
			invokeJs("onNotificationPermissionChecked", jsonParams);
			AppLog.logDebug(TAG, "通知网页权限状态: " + jsonParams);
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "notifyWebPagePermissionStatus 执行异常: " + e.getMessage(), e);
		}
	}

	/**
	 * 打开应用通知设置页面
	 * 打开后延迟检查权限状态并通知网页
	 */
	private void openNotificationSettings() {
		try {
			Context context = getContext();
			Intent intent = new Intent();
			// API 26 and later address the app's notification settings by package extra; older
			// versions use the app details page with a package URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Android 8.0+ 使用 APP_NOTIFICATION_SETTINGS
				try {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
					// 检查 Activity 是否可用，防止 ActivityNotFoundException
					if (intent.resolveActivity(context.getPackageManager()) != null) {
						// NEW_TASK is required because the view's Context may not be an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						AppLog.logDebug(TAG, "已打开应用通知设置页面");
					} else {
						AppLog.logWarn(TAG, "系统不支持 ACTION_APP_NOTIFICATION_SETTINGS，使用降级方案");
						// 降级方案：打开应用设置页面
						openAppSettings();
						// The fallback schedules its own delayed check, so returning here avoids
						// reporting twice.
						return;
					}
				} catch (Exception e) {
					// 捕获可能的异常（如 ActivityNotFoundException）
					AppLog.logError(TAG, "打开应用通知设置页面异常: " + e.getMessage(), e);
					// 降级方案：打开应用设置页面
					openAppSettings();
					return;
				}
			} else {
				// Android 8.0 以下使用应用详情设置
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", context.getPackageName(), null));
				// 检查 Activity 是否可用
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					AppLog.logDebug(TAG, "已打开应用设置页面");
				} else {
					AppLog.logWarn(TAG, "系统不支持 ACTION_APPLICATION_DETAILS_SETTINGS");
					notifyWebPagePermissionResult(false);
					return;
				}
			}
			// 延迟 500ms 后检查权限状态并通知网页
			postDelayed(new Runnable() {
				// A single check 500 ms after the settings screen is started; changes the user
				// makes later are reported only if the page asks again.
				@Override
				public void run() {
					// 延迟检查时也捕获异常
					try {
						boolean hasPermission = hasNotificationPermission();
						notifyWebPagePermissionResult(hasPermission);
					} catch (Exception e) {
						AppLog.logError(TAG, "延迟检查权限状态异常: " + e.getMessage(), e);
						notifyWebPagePermissionResult(false);
					}
				}
			}, 500);
		} catch (Exception e) {
			// 捕获所有异常，防止应用崩溃
			AppLog.logError(TAG, "openNotificationSettings 执行异常: " + e.getMessage(), e);
			// 降级方案：打开应用设置页面
			try {
				openAppSettings();
			} catch (Exception e2) {
				AppLog.logError(TAG, "打开应用设置页面也失败: " + e2.getMessage(), e2);
				notifyWebPagePermissionResult(false);
			}
		}
	}

	/**
	 * 打开应用详情设置页面（备用方案）
	 * 打开后延迟检查权限状态并通知网页
	 */
	private void openAppSettings() {
		// Also the fallback for openNotificationSettings and requestNotificationPermission; on
		// success it schedules the same 500 ms check, and on any failure it reports isGranted
		// false.
		try {
			Context context = getContext();
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", context.getPackageName(), null));
			// 检查 Activity 是否可用，防止 ActivityNotFoundException
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				AppLog.logDebug(TAG, "已打开应用设置页面");
			} else {
				AppLog.logError(TAG, "系统不支持 ACTION_APPLICATION_DETAILS_SETTINGS");
				notifyWebPagePermissionResult(false);
				return;
			}
			// 延迟 500ms 后检查权限状态并通知网页
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// 延迟检查时也捕获异常
					try {
						boolean hasPermission = hasNotificationPermission();
						notifyWebPagePermissionResult(hasPermission);
					} catch (Exception e) {
						AppLog.logError(TAG, "延迟检查权限状态异常: " + e.getMessage(), e);
						notifyWebPagePermissionResult(false);
					}
				}
			}, 500);
		} catch (SecurityException e) {
			// 捕获安全异常
			AppLog.logError(TAG, "打开应用设置页面 SecurityException: " + e.getMessage(), e);
			// A SecurityException from startActivity is reported to the page as not granted.
			notifyWebPagePermissionResult(false);
		} catch (Exception e) {
			// 捕获所有其他异常
			AppLog.logError(TAG, "打开应用设置页面异常: " + e.getMessage(), e);
			notifyWebPagePermissionResult(false);
		}
	}


}
