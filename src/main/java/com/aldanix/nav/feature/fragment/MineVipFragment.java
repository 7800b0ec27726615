/*
 * Shows the member screen: a header with the user's name, avatar and VIP tag, above a WebView that
 * loads the h5_landing URL from the user settings. onCreateView sets up the views, starts the page
 * load and fills the header. After that the page drives the screen through JS actions handled by
 * the listener registered in loadRemoteUrl: loadingFinish reveals the WebView, memberPageChanged
 * toggles the info block, vipStatusChanged reloads VIP data, and getH5TokenApp returns a token
 * through a JavaScript call. hasSwitched is shared by onCreateView and switchToWebView. The
 * WebView follows the fragment lifecycle: it is paused, resumed, and destroyed in onDestroyView,
 * or earlier through releaseResources.
 */
package com.aldanix.nav.feature.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseFragment;
import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.feature.main.AccountManagementActivity;
import com.aldanix.nav.feature.main.ContactUsActivity;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.widget.MyWebView;

import app.util.AppLog;
import app.util.JsonUtil;
import app.util.ScreenUtil;
import app.util.SpHelper;
import app.util.ToastUtil;
import app.util.UserInfoDisplayUtil;
import app.util.UserSettingsManager;
import app.util.VipManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的VIP页面
 */
public class MineVipFragment extends BaseFragment {
    /**
     * Set by initView from the inflated layout; the null checks on webView below let the screen
     * run without a page.
     */
    public MyWebView webView;
    public ImageView headerImage;
    public ImageView vipTagImage;
    public TextView nameText;
    public RelativeLayout infoLayout;
    public LinearLayout statusBarLayout;
    /**
     * Makes switchToWebView act at most once per view.
     */
    public boolean hasSwitched=false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before loadLandingPage and refreshUserInfo, because both read the
        // fields it sets.
        View v = inflater.inflate(R.layout.fragment_mine_vip, container, false);
        // A new view shows its own page once it has loaded.
        hasSwitched = false;
        initView(v);
        loadLandingPage();
        refreshUserInfo();
        return v;
    }
    /**
     * Only looks up views and wires the contact and account buttons, each of which opens its own
     * activity; nothing is loaded here.
     */
    public final void initView(View v) {
        webView = v.findViewById(R.id.myWebView);
        headerImage = v.findViewById(R.id.mine_header);
        vipTagImage = v.findViewById(R.id.mine_vip_tag);
        nameText = v.findViewById(R.id.mine_name);
        infoLayout = v.findViewById(R.id.rl_info);
        statusBarLayout = v.findViewById(R.id.ll_status_bar);
        v.findViewById(R.id.mine_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.mine_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountManagementActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * The JS listener is set before loadPage, so that actions sent while the page loads are
     * already handled; with a null webView the URL is ignored.
     */
    public final void loadRemoteUrl(String url) {
        if (webView != null) {
            webView.setOnJsInvokeListener(new MyWebView.OnJsInvokeListener() {
                @Override
                public boolean onJsInvoke(String action, String param) {

                    AppLog.logError("--dev---mine-action:"+action+" param:"+param);

                    if ("loadingFinish".equals(action)) {
                        // 收到远程网页加载完成的通知，切换到 WebView
                        AppLog.logDebug("MineVipFragment", "收到远程网页加载完成通知，切换到远程网页");

                        switchToWebView();

                        return true;
                    } else if("memberPageChanged".equals(action)){
                        // param is a JSON object such as {"page":"detail"}; a null or empty param
                        // leaves params null, and the info block keeps its current visibility.
                        Map<String, Object> params = null;
                        if (param != null && !param.isEmpty()) {
                            Type type = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            params = JsonUtil.fromJsonType(param, type);
                        }

                        if (params != null && params.containsKey("page")) {
                            Object pageStr = params.get("page");
                            if(pageStr!=null) {
                                // The page value is compared as a String, ignoring case, so
                                // "Detail" and "detail" both hide the info block, while any other
                                // name such as "home" shows it at once.
                                if (((String) pageStr).equalsIgnoreCase("detail")) {
                                    //隐藏页面中间的用户信息
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This runs 200 ms after the action, by which time the
                                            // activity may be finishing; in that case the block is
                                            // left as is.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                infoLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    }, 200);
                                } else {
                                    //显示页面中间的用户信息
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        return true;
                    }else if("vipStatusChanged".equals(action)){
                        //获取vip状态信息后刷新标签并通知主界面
                        VipManager.getInstance().loadVip(true, new Function1<VipData, Unit>() {
                            @Override
                            public Unit invoke(VipData vipData) {
                                // Runs once VipManager has reloaded the VIP data: it rebuilds the
                                // header tag from isVip() and, when the host is MainActivity, has
                                // that activity reload its own VIP info.
                                refreshUserInfo();
                                if(getActivity()!=null && getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).loadVipInfo(true);
                                }
                                return null;
                            }
                        });
                        return true;

                    }else if("getH5TokenApp".equals(action)){
                        // isClear only matters when the page sends clearPreviousH5Token.
                        // {"clearPreviousH5Token":true} drops the cached token so a new one is
                        // requested below, while false keeps and reuses the cached one.
                        boolean isClear = true;
                        Map<String, Object> params = null;
                        if (param != null && !param.isEmpty()) {
                            Type type = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            params = JsonUtil.fromJsonType(param, type);
                        }

                        if (params!= null && params.containsKey("clearPreviousH5Token")) {
                            AppLog.logError("--dev---geth5token: contain key");
                            isClear = (boolean) params.get("clearPreviousH5Token");
                            AppLog.logError("--dev---geth5token: contain key isclear:"+isClear);
                            if(isClear){
                                VipManager.getInstance().setH5Token(null);
                            }
                        }
                        // A cached token is sent back at once. Otherwise a new one is requested,
                        // and a non-null result is cached in VipManager before it is posted, so a
                        // later call can reuse it; a null result shows a toast and the page gets
                        // no reply.
                        H5tokenData tokenLocal = VipManager.getInstance().getH5Token();
                        if(tokenLocal != null){
                            AppLog.logError("--dev---geth5token from local");
                            postH5Token(tokenLocal);
                        }else {
                            VipManager.getInstance().requestH5Token(new Function1<H5tokenData, Unit>() {
                                @Override
                                public Unit invoke(H5tokenData data) {
                                    if (data != null) {
                                        AppLog.logError("--dev---geth5token from net");
                                        VipManager.getInstance().setH5Token(data);
                                        postH5Token(data);
                                    } else {
                                        ToastUtil.showToast("h5token is null");
                                    }

                                    return null;
                                }
                            });
                        }
                        return true;
                    }

                    // Any other action is left unhandled.
                    return false;
                }
            });

            // 加载远程 URL
            AppLog.logError("--dev--url:"+url);
            webView.loadPage(url);
        }
    }
    // 如果获取到h5_landing地址，加载远程网页
    public final void loadLandingPage() {
        // With null settings, or a null or empty h5_landing, no page is loaded and no JS listener
        // is registered.
        UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
        if(settings!=null && settings.getH5_landing()!=null && !TextUtils.isEmpty(settings.getH5_landing())){
            final String url = UserSettingsManager.getInstance().getSettings().getH5_landing();
            loadRemoteUrl(url);
        }

    }
    /**
     * Only makes the WebView visible; nothing else is hidden or changed.
     */
    public final void switchToWebView() {

        // Stays true for the life of this view (onCreateView resets it), so only the first
        // loadingFinish has any effect.
        if (hasSwitched) {
            AppLog.logDebug("MineVipFragment", "已经切换过，不再重复切换");
            return;
        }

        hasSwitched = true;
        
        if (webView != null) {
            webView.setVisibility(android.view.View.VISIBLE);
            AppLog.logDebug("MineVipFragment", "显示远程网页");
        }
    }

    /**
     * Reads the stored user JSON from the "user" preferences under "user_info" (empty string when
     * absent), fills the name and avatar from it, and picks the tag image from VipManager's
     * current VIP state.
     */
    public void refreshUserInfo() {
        String user = SpHelper.getString("user", "user_info", "");
        UserInfoData userInfo = JsonUtil.fromJson(user, UserInfoData.class);
        UserInfoDisplayUtil.updateUserInfo(nameText, headerImage, userInfo);
        if (VipManager.getInstance().isVip()) {
            vipTagImage.setImageResource(R.mipmap.icon_is_vip_tag_small);
        }else{
            //显示非vip标签
            vipTagImage.setImageResource(R.mipmap.icon_not_vip_tag_small);
        }
        // Posted so that positions and widths are read after layout. If the tag's right edge
        // passes the status bar's x, the bar gets a 30 dp top margin. For example, a tag at x=200
        // with width 60 ends at 260, past a bar at 240, so the bar moves down. Nothing here ever
        // sets the margin back.
        vipTagImage.post(new Runnable() {
            @Override
            public void run() {
                float imageX = vipTagImage.getX();
                float textX = statusBarLayout.getX();
                int imageWidth = vipTagImage.getWidth();
                if (imageX + imageWidth > textX) {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) statusBarLayout.getLayoutParams();
                    param.topMargin = ScreenUtil.dpToPx(30);
                    statusBarLayout.setLayoutParams(param);
                }
            }
        });
    }
    /**
     * Called by MainActivity when it switches away from this page, which then stays hidden in the
     * FragmentManager: destroys the member-page WebView.
     */
    public void releaseResources() {
        // webView keeps its reference afterwards, so onDestroyView calls destroyWebView on the
        // same view again.
        if (webView != null) {
            webView.destroyWebView();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            AppLog.logError("--dev--- isdestory222");
            webView.destroyWebView();
        }

        super.onDestroyView();
    }
    
    /**
     * View.post runs the JS call on the UI thread, whichever thread delivered the token from the
     * cache or the network callback.
     */
    public final void postH5Token(H5tokenData d) {
        //将 H5 token 回传给网页
        webView.post(() -> sendH5TokenToWeb(d));
    }
    
    /**
     * 调用 JavaScript 方法
     */
    private void sendH5TokenToWeb(H5tokenData d) {
        // Builds {"token":…,"expire_time":…}, then quotes the whole JSON text, so the page
        // receives one string argument, e.g.
        // window.__vehicleReceiveH5Token(true,"{\"token\":\"t\",\"expire_time\":…}").
        String jsCode;
        try {
            JSONObject vipInfoObj = new JSONObject();
            vipInfoObj.put("token", d.getToken());
            vipInfoObj.put("expire_time", d.getExpire_time());
            
            String json = vipInfoObj.toString();
            
            // 调用 H5 中的 JavaScript 方法
            jsCode = "window.__vehicleReceiveH5Token(true,"+JSONObject.quote(json) +");";
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            // evaluateJavascript exists from API 19 on; older versions run the same code through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                webView.getWebView().evaluateJavascript(jsCode, null);
            } else {
                // 兼容旧版本
                webView.getWebView().loadUrl("javascript:" + jsCode);
            }
        } catch (Exception e) {
            AppLog.logError("MineVipFragment", "invokeJs 执行失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pauses the page while the fragment is not in the foreground; onResume restarts it.
            webView.pauseWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
        }
        // Refreshes again on every onResume so that VIP or profile changes made on other screens are
        // shown.
        refreshUserInfo();

    }
}
