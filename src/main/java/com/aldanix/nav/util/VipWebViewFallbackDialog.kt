/*
 * Shows a floating dialog that loads the given url in a MyWebView and answers calls the page makes
 * through the view's JS bridge. Setup happens entirely in init: the window size, the close and
 * go-to-app buttons, the page-finished and JS listeners, then the page load. handleJsInvoke routes
 * page actions. vipStatusChanged reloads VIP data, and VipStatusCallback then shows a toast and
 * closes the dialog. getH5TokenApp returns a cached or freshly requested token to the page through
 * evaluateH5Token. Dismissing the dialog destroys the web view and clears mWebView.
 */
package com.aldanix.nav.util

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.gson.reflect.TypeToken
import com.mojoxing.light.R
import com.aldanix.nav.bean.H5tokenData
import com.aldanix.nav.bean.VipData
import com.aldanix.nav.widget.MyWebView
import app.guide.WindowUtil
import app.util.AppLog
import app.util.JsonUtil
import app.util.ScreenUtil
import app.util.ToastUtil
import app.util.VipManager
import org.json.JSONException
import org.json.JSONObject

class VipWebViewFallbackDialog(
    context: Context,
    private val url: String
) : Dialog(context, R.style.LoadingDialogStyle) {

    private var mWebView: MyWebView? = null

    init {
        setContentView(R.layout.dialog_vip_webview)
        //悬浮窗类型，宽高为屏幕的90%
        window?.let {
            // Android O and later take TYPE_APPLICATION_OVERLAY; older versions take
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                it.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            }
            // For example, a 1080×2400 screen gives a 972×2160 window.
            it.setLayout(
                (ScreenUtil.getScreenWidth(it.context) * 0.9).toInt(),
                (ScreenUtil.getScreenHeight(it.context) * 0.9).toInt()
            )
        }

        findViewById<LinearLayout>(R.id.go_to_app)?.apply {
            visibility = View.VISIBLE
            // The dialog is dismissed first, so its dismiss listener frees the web view before
            // WindowUtil.openOnDisplay runs.
            setOnClickListener { dismiss(); WindowUtil.openOnDisplay() }
        }

        val container = findViewById<FrameLayout>(R.id.container)
        val webView = MyWebView(context, null)
        container?.addView(webView)
        // The inner webView is only made visible once the page has finished loading.
        webView.setOnPageFinishedListener(object : MyWebView.OnPageFinishedListener {
            override fun onPageFinished(view: WebView?, url: String?) {
                webView.hideLoading()
                webView.webView?.visibility = View.VISIBLE
            }
        })
        webView.setOnJsInvokeListener(object : MyWebView.OnJsInvokeListener {
            override fun onJsInvoke(action: String?, param: String?): Boolean {
                return handleJsInvoke(webView, action, param)
            }
        })
        webView.loadPage(url)
        mWebView = webView

        findViewById<View?>(R.id.iv_close)?.apply {
            setOnClickListener { dismiss() }
        }

        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // Clearing mWebView makes any later dismiss skip destroyWebView.
        this.setOnDismissListener {
            mWebView?.destroyWebView()
            mWebView = null
        }
    }

    /**
     * Returns true for the three known actions and false for any other action, including null.
     */
    private fun handleJsInvoke(myWebView: MyWebView, action: String?, param: String?): Boolean {
        AppLog.logDebug("--jdoe---mine-action:$action param:$param")
        when (action) {
            "loadingFinish" -> {
                return true
            }
            "vipStatusChanged" -> {
                // Both values start empty, and the toast needs both to be non-empty, so an empty
                // param or missing keys closes the dialog without a toast.
                var durationText = ""
                var acquireMode: String? = ""
                if (!param.isNullOrEmpty()) {
                    val data = JsonUtil.fromJsonType<MutableMap<*, *>>(
                        param,
                        object : TypeToken<MutableMap<String, Any>>() {}.type
                    )
                    data?.let {
                        if (it.containsKey("duration_days")) {
                            // For example, {"duration_days":"30","acquire_mode":"pay"} gives a
                            // payment-success toast ending in "30天会员".
                            durationText = it["duration_days"] as String
                        }
                        if (it.containsKey("acquire_mode")) {
                            acquireMode = it["acquire_mode"] as String?
                        }
                    }
                    AppLog.logDebug("--jdoe--parame:", "$durationText--$acquireMode")
                }
                // The callback holds this dialog so it can dismiss it once loadVip reports back.
                VipManager.getInstance()
                    .loadVip(true, VipStatusCallback(durationText, acquireMode, this))
                return true
            }

            "getH5TokenApp" -> {
                // This flag becomes true only when the param JSON carries clearPreviousH5Token set
                // to true.
                var clearPreviousH5Token : Boolean = false
                if (param != null && !param.isEmpty()) {
                    val data = JsonUtil.fromJsonType<MutableMap<*, *>>(
                        param,
                        object : TypeToken<MutableMap<String, Any>>() {}.type
                    )
                    data?.let {
                        if (it.containsKey("clearPreviousH5Token")) {
                            clearPreviousH5Token = it["clearPreviousH5Token"] as Boolean
                        }
                    }
                }
                // Clearing the cached token forces the request path below.
                if (clearPreviousH5Token) {
                    VipManager.getInstance().setH5Token(null)
                }
                val token = VipManager.getInstance().getH5Token()
                // A cached token is sent right away, and no request is made.
                token?.let {
                    sendH5Token(myWebView, it)
                    return true
                }
                // A null result sends nothing to the page. A non-null result is cached before it
                // is sent.
                VipManager.getInstance().requestH5Token { value ->
                    value?.let {
                        VipManager.getInstance().setH5Token(it)
                        sendH5Token(myWebView, it)
                    }
                }
                return true
            }
        }
        return false
    }

    private fun sendH5Token(view: MyWebView, h5tokenData: H5tokenData?) {
        // post queues the script on the view's thread, so a token from an asynchronous request is
        // evaluated there.
        view.post { evaluateH5Token(h5tokenData!!,view) }
    }

    private fun evaluateH5Token(h5tokenData: H5tokenData,view : MyWebView){
        val `object` = JSONObject()
        val script: String
        try {
            `object`.put("token", h5tokenData.token)
            `object`.put("expire_time", h5tokenData.expire_time)
            // The payload object is turned into a string and quoted, so the page function receives
            // true and a JSON string such as "{\"token\":...,\"expire_time\":...}".
            script = "window.__vehicleReceiveH5Token(true," + JSONObject.quote(`object`.toString()) + ");"
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }

        try {
            // The null callback means the script's return value is never read.
            view.webView.evaluateJavascript(script, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Implements the function type that loadVip takes. days and mode come from the page's
     * vipStatusChanged param.
     */
    private class VipStatusCallback(val days: String, val mode: String?, val dialog: VipWebViewFallbackDialog) : (VipData?) -> Unit {
        override fun invoke(p1: VipData?) {
            showResultToast(p1)
        }

        private fun showResultToast(data: VipData?) {
            // mode "pay" in any letter case picks the payment wording, and any other mode picks
            // the claim wording. The dialog is dismissed whether or not a toast is shown.
            if (!TextUtils.isEmpty(days) && !TextUtils.isEmpty(mode)) {
                val op = if (mode.equals("pay", ignoreCase = true)) "支付成功，您已获得" 
                          else "领取成功，您已获得"
                ToastUtil.showToast("$op$days" + "天会员")
            }
            dialog.dismiss()
        }
    }
}
