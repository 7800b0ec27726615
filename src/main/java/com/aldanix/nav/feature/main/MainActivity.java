/*
 * Runs the main settings screen: a side menu of four items swaps fragments into one content
 * container, while status icons show network, GPS, VIP and update state. Other components reach
 * the activity through the static instance and its main-looper handler, posting login loss,
 * kickout, GPS and user-info refresh codes. Startup syncs server time and only then fetches user
 * settings, user info and survey flags, which are fetched again on each offline-to-online change.
 * On every resume a delayed permission check first asks for the overlay permission and then
 * location; only when both are granted does it fetch user info for the guide page, possibly start
 * the light SDK and check for updates. Network status arrives from a connectivity broadcast,
 * EventBus events and background reads posted back to the main thread, and VIP data reloads on
 * resume and after every fragment switch.
 */
package com.aldanix.nav.feature.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.mojoxing.light.R;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.bean.MessageNetEvent;
import com.aldanix.nav.bean.SurveyShowData;
import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.ViewSizeInfo;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.feature.fragment.BroadcastSettingsFragment;
import com.aldanix.nav.feature.fragment.CheckUpdateFragment;
import com.aldanix.nav.feature.fragment.MineVipFragment;
import com.aldanix.nav.feature.fragment.UserManualFragment;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.guide.WindowUtil;
import app.light.LightController;
import app.location.GpsLocator;
import app.main.FullscreenActivity;
import app.permission.PermissionUtilEx;
import app.util.AnalyticsUtil;
import app.util.AppContext;
import app.util.AppUpdateChecker;
import app.util.BackgroundKillTimer;
import app.util.ClickThrottle;
import app.util.DataTrackingManager;
import app.util.DebounceTimer;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.AppLog;
import app.util.NetworkUtil;
import app.util.PackageInstallerUtil;
import app.util.ServiceCountdown;
import app.util.SpHelper;
import app.util.ThreadUtils;
import app.util.ThemeUtil;
import app.util.ToastUtil;
import app.util.UserSettingsManager;
import app.util.VipManager;
import app.util.ViewScaleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Only one activity is tracked at a time through the static instance field: onCreate sets it and
 * onDestroy clears it only if it still points at this object, so a newer instance created before
 * an older one is destroyed keeps its reference.
 */
public class MainActivity extends FullscreenActivity implements View.OnClickListener {
    public FragmentManager fragmentManager;
    /**
     * The static helpers below copy this into a local before the null check, so the check and the
     * use see the same object even if onDestroy clears the field in between.
     */
    public static MainActivity instance;
    /**
     * Wall-clock millis of the last redirect to the login screen, where 0 means none yet;
     * handleLoginInvalid ignores a repeat that arrives within 5000 ms of this value.
     */
    public long lastKickoutTime = 0;
    public FrameLayout userInfoMenu;
    public LinearLayout broadcastSettingsMenu;
    public LinearLayout manualMenu;
    public FrameLayout checkUpdateMenu;
    /**
     * The menu view now highlighted. Only the last step of selectMenuItem sets it, and onClick and
     * onConfigurationChanged compare it by identity against the menu fields.
     */
    public View selectedMenuItem;
    public ImageView avatarIcon;
    public ImageView networkStatusIcon;
    public ImageView gpsStatusIcon;
    public ImageView homeBackIcon;
    public ImageView newVersionIcon;
    public ImageView quitIcon = null;
    public ImageView vipTagIcon;
    public ImageView discountTagIcon;
    // 网络状态广播接收器
    public NetworkReceiver networkReceiver;

    // Fragment 相关
    public Fragment currentFragment;
    /**
     * Static, so it outlives any one activity instance. showMenuPage maps 0 to broadcast settings,
     * 1 to the manual, 2 to check update and 4 to the user info/VIP page; for any other value it
     * builds no fragment and the page is left as it is.
     */
    public static int selectedIndex = 0;

    /**
     * Main-looper handler that the static senders enqueue into, so callers on any thread end up
     * doing UI work on the main thread. Codes: 1001 login invalid, 1002 kicked out, 1003 refresh
     * the network icon, 1004 GPS icon with its state in arg1, 1005 fetch user info again. Messages
     * that arrive after the activity is finishing or destroyed are dropped.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 1001:
                case 1002:
                    // 1001 and 1002 share one path; the boolean decides whether the login screen
                    // gets the kickout dialog flag or the invalid-login toast flag.
                    handleLoginInvalid(msg.what == 1002);
                    break;
                case 1003:
                    refreshNetworkStatusAsync();
                    break;
                case 1004:
                    // arg1 == 2：显示无 GPS 图标
                    if (msg.arg1 == 2) {
                        showNoGpsIcon();
                        break;
                    }
                    // Any arg1 other than 2 lands here and only 1 counts as a fix; for example
                    // sendGpsStatus(false) sends 0, which shows the low-signal icon if location
                    // permission is held.
                    boolean hasLocation = msg.arg1 == 1;
                    updateGpsStatusIcon(hasLocation);
                    break;
                case 1005:
                    requestUserInfo();
                    break;
            }
        }
    };
    /**
     * Set true while a location permission request is outstanding, and also when the overlay
     * dialog is cancelled; the permission callbacks or a thrown exception set it back to false.
     */
    public boolean locationPermissionPending = false;
    public boolean networkConnected = false;
    public boolean resumed = false;
    /**
     * Limits the guide web page to one launch per activity instance, although checkAllPermissions
     * runs on every resume.
     */
    public boolean guideShown = false;
    /**
     * Holds the "from" extra, or an empty string when there are no extras, so the equals calls in
     * checkAllPermissions never run on null. The value "login" turns on the in-service status and
     * the SDK start there.
     */
    public String fromSource = "";
    /**
     * Nothing resets it, so once set the in-service status branch of checkAllPermissions is
     * skipped for the rest of this instance's life.
     */
    public boolean windowPermissionDialogShown = false; // 标记是否已弹出悬浮窗权限弹窗


    /**
     * True only between onResume and onPause of the tracked instance; checkAppUpdateState uses it
     * to skip update checks while the screen is in the background.
     */
    public static boolean isForeground() {
        return instance != null && instance.resumed;
    }

    /**
     * It only enqueues code 1004 with arg1 1 or 0, so any thread can call it; when no activity is
     * tracked the status is dropped.
     */
    public static void sendGpsStatus(boolean hasLocation) {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            Message msg = Message.obtain();
            msg.what = 1004;
            msg.arg1 = hasLocation ? 1 : 0;
            instance.handler.sendMessage(msg);
        }
    }

    /**
     * arg1 2 selects the branch that shows the no-GPS icon directly, without the permission check
     * that updateGpsStatusIcon performs.
     */
    public static void sendGpsNone() {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            Message msg = Message.obtain();
            msg.what = 1004;
            msg.arg1 = 2; // 特殊标记：显示无 GPS 图标
            instance.handler.sendMessage(msg);
        }
    }

    /**
     * Enqueues code 1001, which handleLoginInvalid turns into a redirect to login with the
     * invalid-login toast flag.
     */
    public static void sendLoginInvalid() {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessage(1001);
        }
    }

    /**
     * Enqueues code 1002, which redirects to login with the kickout dialog flag; it shares the
     * 5000 ms repeat guard with sendLoginInvalid.
     */
    public static void sendKickout() {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessage(1002);
        }
    }

    /**
     * Posts a runnable instead of a message code, and checks the static instance again when the
     * runnable runs, because the activity may have finished or been replaced since the post.
     */
    public static void postEmptyUserInfo() {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the static field again instead of the captured local, so the call
                    // reaches whichever instance is tracked at run time.
                    if (MainActivity.instance != null && !MainActivity.instance.isFinishing()
                            && !MainActivity.instance.isDestroyed()) {
                        MainActivity.instance.updateLoginUI(null);
                    }
                }
            });
        }
    }

    /**
     * Sets the index before the call because showMenuPage picks the fragment from it; passing true
     * adds the "byd" argument to the manual fragment. It expects a tracked instance and the main
     * thread, since it builds fragment transactions.
     */
    public static void openManualPage() {
        selectedIndex = 1;
        instance.showMenuPage(true);
    }

    /**
     * Sends the user to the login screen and finishes this activity; the finishing check and the
     * 5000 ms guard keep a burst of 1001/1002 messages down to a single redirect.
     */
    public final void handleLoginInvalid(boolean isKickOut) {
        AppLog.logDebug("MainActivity", "收到登录状态失效消息 isKickOut=" + isKickOut);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Worked case: a kickout at t=10000 sets the stamp; an invalid-login message at t=13000 is
        // dropped (3000 < 5000), and one at t=16000 goes through (6000 is not below 5000).
        if (lastKickoutTime != 0 && System.currentTimeMillis() - lastKickoutTime < 5000) {
            AppLog.logDebug("MainActivity", "登录状态失效消息重复触发，忽略");
            return;
        }
        // The stamp is taken only for a redirect that goes through, so dropped repeats do not push
        // the window forward.
        lastKickoutTime = System.currentTimeMillis();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so Back from the login screen cannot return
        // to this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (isKickOut) {
            intent.putExtra("extra_show_kickout_dialog", true);
        } else {
            intent.putExtra("extra_show_login_invalid_toast", true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Enqueues code 1005, which calls requestUserInfo on the main thread.
     */
    public static void sendRefreshUserInfo() {
        MainActivity instance = MainActivity.instance;
        if (instance != null && instance.handler != null) {
            instance.handler.sendEmptyMessage(1005);
        }
    }

    /**
     * Everything runs inside one outer try: a failure not caught by an inner try is logged and the
     * activity finishes. Views are found before listeners are set, the menu page is shown or icons
     * are updated, and the instance and fragment manager are set before any of these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Enable WebView debugging in debuggable builds only
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            // getString with a default returns "" when the key is missing, so fromSource is never
            // null.
            if (getIntent().getExtras() != null) {
                fromSource = getIntent().getExtras().getString("from", "");
            }
            // Needed for onMessageEvent to receive network events; onDestroy unregisters it.
            EventBus.getDefault().register(this);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Static senders can queue messages from here on, but the handler runs them on the
            // main looper, so none run before onCreate returns.
            instance = this;
            fragmentManager = getSupportFragmentManager();
            findViews();
            initListeners();
            try {
                updateLoginUI(null);
            } catch (Exception e) {
                AppLog.logError("MainActivity", "updateLoginUI() Exception: " + e.getMessage(), e);
            }
            // initData runs only from the success callback of this time sync when it carries data,
            // so user settings, user info and survey flags wait for the server time.
            requestServiceTime2();    // 请求系统时间
            logDeviceModel();
            try {
                // After a recreate the manager brings back fragments from earlier; removing them
                // all leaves only the one that showDefaultMenuPage adds. The removal is committed
                // first, so it is queued ahead of showDefaultMenuPage's own transaction.
                List<Fragment> existingFragments = fragmentManager.getFragments();
                if (existingFragments != null && !existingFragments.isEmpty()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (Fragment fragment : existingFragments) {
                        if (fragment != null && fragment.isAdded()) {
                            transaction.remove(fragment);
                        }
                    }
                    transaction.commitAllowingStateLoss();
                }
                // Shows the page for the static selectedIndex, which on a first launch is 0, the
                // broadcast settings page.
                showDefaultMenuPage();
            } catch (Exception e) {
                AppLog.logError("MainActivity", "selectMenuItem/showFragment() Exception: " + e.getMessage(), e);
                e.printStackTrace();
            }
            try {
                // Seeds the stored state that NetworkReceiver compares against; if it starts
                // false, the first connected broadcast counts as a reconnect and calls initData.
                networkConnected = NetworkUtil.isNetworkConnected();
                showNetworkErrorToast(networkConnected);
            } catch (Exception e) {
                AppLog.logError("MainActivity", "NetworkUtil/checkNetwork() Exception: " + e.getMessage(), e);
            }

            try {
                // registerNetworkReceiver does nothing if the receiver field is already set, so a
                // second call does not register twice.
                registerNetworkReceiver();
            } catch (Exception e) {
                AppLog.logError("MainActivity", "registerNetworkReceiver() Exception: " + e.getMessage(), e);
            }

            try {
                refreshNetworkStatusAsync();
                // Startup uses GpsLocator.hasLocation for the GPS icon, while onResume uses
                // GpsLocator.isGpsSignalOk.
                updateGpsStatusIcon(GpsLocator.hasLocation());
            } catch (Exception e) {
                AppLog.logError("MainActivity", "updateNetworkStatusIcon/updateGpsStatusIcon() Exception: " + e.getMessage(), e);
            }

            try {
                preloadViewScaleCache();
            } catch (Exception e) {
                AppLog.logError("MainActivity", "preloadViewScaleCache() Exception: " + e.getMessage(), e);
            }
            WindowUtil.startServices(this);
            // Sends the lane-unlock page event only when VIP data is already loaded and the
            // settings' lane (the server's lane unlock flag) is 0.
            if (VipManager.getInstance().getVipData() != null
                    && UserSettingsManager.getInstance().getSettings().getLane() == 0) {
                // The page parameter sent with the lane-unlock event is the fixed text for the
                // home page.
                HashMap<String, String> params = new HashMap<>();
                params.put("page", "首页");
                AnalyticsUtil.trackEventWithParams("event_page_lane_unlock", params);
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity", "onCreate() Exception: " + e.getMessage(), e);
            e.printStackTrace();
            // 如果 onCreate 失败，尝试关闭 Activity
            finish();
        }
    }

    /**
     * Runs 1500 ms after onResume; the finishing check is needed because the activity may close
     * within that delay. Passing false means dialogs already shown once before are not shown
     * again.
     */
    private void checkPermissionsDelayed() {
        if (!isFinishing() && !isDestroyed()) {
            checkAllPermissions(false);
        }
    }

    /**
     * Reads the online flag and network type on a worker thread, then posts them to the main
     * handler, where applyNetworkStatus drops them if the activity has closed or the icon view is
     * missing.
     */
    public final void refreshNetworkStatusAsync() {
        ThreadUtils.execute(() -> {
            boolean isOnline = NetworkUtil.isOnline();
            NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
            ThreadUtils.getMainHandler().post(() -> applyNetworkStatus(isOnline, networkType));
        });
    }

    /**
     * Runs on the main thread; the checks cover the gap between the background read and this post.
     */
    private void applyNetworkStatus(boolean isOnline, NetworkUtil.NetworkType networkType) {
        if (isFinishing() || isDestroyed() || networkStatusIcon == null) {
            return;
        }
        updateNetworkIcon(isOnline, networkType);
    }

    /**
     * Fills in scale values that ViewScaleUtil reports as negative, which counts as unset, from
     * the "view_scale" preferences, where the default -1 also means absent. Each axis handles its
     * min/max pair and its current scale separately.
     */
    public final void preloadViewScaleCache() {
        ViewScaleUtil.loadScaleData(this, new ViewScaleUtil.ScaleCallback() {
            @Override
            public void onSuccess(Map<String, ViewSizeInfo> viewSizeCache, int screenOrientation, ViewScaleUtil.ScaleRange scaleRange) {
                float minHorizontal = ViewScaleUtil.getHorizontalMinScale();
                float maxHorizontal = ViewScaleUtil.getHorizontalMaxScale();
                float scaleHorizontal = ViewScaleUtil.getHorizontalScale();
                // Min and max are restored only as a pair: for example, with min unset, stored min
                // 0.8 and stored max 1.2 both replace the in-memory values; if either stored value
                // is missing, neither is written.
                if (minHorizontal < 0 || maxHorizontal < 0) {
                    float minH = SpHelper.getFloat("view_scale", "scale_min_horizontal", -1.0f);
                    float maxH = SpHelper.getFloat("view_scale", "scale_max_horizontal", -1.0f);
                    if (minH >= 0 && maxH >= 0) {
                        minHorizontal = minH;
                        maxHorizontal = maxH;
                        ViewScaleUtil.setHorizontalMinScale(minHorizontal);
                        ViewScaleUtil.setHorizontalMaxScale(maxHorizontal);
                    }
                }
                // The current scale is restored on its own, whether or not the range was restored.
                if (scaleHorizontal < 0) {
                    float scaleH = SpHelper.getFloat("view_scale", "scale_horizontal", -1.0f);
                    if (scaleH >= 0) {
                        scaleHorizontal = scaleH;
                        ViewScaleUtil.setHorizontalScale(scaleHorizontal);
                    }
                }

                float minVertical = ViewScaleUtil.getVerticalMinScale();
                float maxVertical = ViewScaleUtil.getVerticalMaxScale();
                float scaleVertical = ViewScaleUtil.getVerticalScale();
                // Same pair rule as the horizontal block, using the vertical preference keys and
                // setters.
                if (minVertical < 0 || maxVertical < 0) {
                    float minV = SpHelper.getFloat("view_scale", "scale_min_vertical", -1.0f);
                    float maxV = SpHelper.getFloat("view_scale", "scale_max_vertical", -1.0f);
                    if (minV >= 0 && maxV >= 0) {
                        minVertical = minV;
                        maxVertical = maxV;
                        ViewScaleUtil.setVerticalMinScale(minVertical);
                        ViewScaleUtil.setVerticalMaxScale(maxVertical);
                    }
                }
                // Same single-value rule as the horizontal scale, with the vertical key.
                if (scaleVertical < 0) {
                    float scaleV = SpHelper.getFloat("view_scale", "scale_vertical", -1.0f);
                    if (scaleV >= 0) {
                        scaleVertical = scaleV;
                        ViewScaleUtil.setVerticalScale(scaleVertical);
                    }
                }

                // These log lines show the final values after any fallback, so a -1 left here
                // means neither memory nor preferences held a value.
                AppLog.logDebug("MainActivity", "View 缩放缓存预加载完成，共缓存 " + viewSizeCache.size() + " 个 View 的大小信息");
                AppLog.logDebug("MainActivity", "横屏缩放范围: [" + minHorizontal + ", " + maxHorizontal + "], 当前缩放值: " + scaleHorizontal);
                AppLog.logDebug("MainActivity", "竖屏缩放范围: [" + minVertical + ", " + maxVertical + "], 当前缩放值: " + scaleVertical);
            }

            @Override
            public void onFailure() {
                AppLog.logError("MainActivity", "View 缩放缓存预加载失败");
            }
        });
    }

    /**
     * Passes false, so the manual page opened this way gets no "byd" argument.
     */
    public final void showDefaultMenuPage() {
        showMenuPage(false);
    }

    /**
     * Builds a new fragment for the static selectedIndex, highlights the matching menu item and
     * records its page event, then shows it with forceShow true so it replaces any fragment of the
     * same class. Index 4 goes with userInfoMenu and the "main_page_contact" event.
     */
    public final void showMenuPage(boolean isManual) {
        Fragment fragment = null;

        if (selectedIndex == 0) {
            fragment = new BroadcastSettingsFragment();
            selectMenuItem(broadcastSettingsMenu);
            AnalyticsUtil.trackEvent("main_page_setting");
        } else if (selectedIndex == 1) {
            fragment = new UserManualFragment();

            // isManual matters only for index 1; for the other indexes the flag is ignored.
            if (isManual) {
                Bundle args = new Bundle();
                args.putBoolean("byd", true);
                fragment.setArguments(args);
            }
            selectMenuItem(manualMenu);
            AnalyticsUtil.trackEvent("main_page_manual");
        } else if (selectedIndex == 2) {
            fragment = new CheckUpdateFragment();
            selectMenuItem(checkUpdateMenu);
            AnalyticsUtil.trackEvent("main_page_update");
        } else if (selectedIndex == 4) {
            fragment = new MineVipFragment();
            selectMenuItem(userInfoMenu);
            AnalyticsUtil.trackEvent("main_page_contact");
        }

        // Null only when selectedIndex matches no branch, in which case nothing is highlighted or
        // shown.
        if (fragment != null) {
            showFragment(fragment, true);
        }
    }

    /**
     * 网络状态广播接收器
     */
    public class NetworkReceiver extends BroadcastReceiver {
        /**
         * Ignores broadcasts with any other action. Each matching broadcast schedules its own
         * check 500 ms later on the main handler; checks are not merged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                AppLog.logDebug("MainActivity", "网络状态发生变化");
                ThreadUtils.getMainHandler().postDelayed(this::checkNetworkState, 500);
            }
        }

        /**
         * 检查是否已经连接网络，然后处理UI的显示状态
         */
        private void checkNetworkState() {
            // Compares the fresh state with the activity's stored networkConnected. Only a change
            // from offline to online calls initData, so a reconnect fetches settings, user info
            // and survey flags again.
            boolean networkConnected = NetworkUtil.isNetworkConnected();
            AppLog.logDebug("MainActivity", "检查网络连接状态：" + networkConnected
                    + ", 上一次状态：" + MainActivity.this.networkConnected);
            if (!MainActivity.this.networkConnected && networkConnected) {
                AppLog.logDebug("MainActivity", "网络从无网变为有网，重新请求数据");
                initData();
            }
            // While offline, the traffic light and guide info held by TrafficLightHelper are
            // cleared. This step and initData above run before the finishing check; only the
            // toast, stored state, icons and SDK start below are skipped once the activity is
            // closing.
            if (!networkConnected) {
                TrafficLightHelper.setLightInfo(null);
                TrafficLightHelper.setGuideInfo(null);
            }
            if (isFinishing() || isDestroyed()) {
                return;
            }
            showNetworkErrorToast(networkConnected);
            // The stored state changes only after the comparison above, so the next broadcast
            // compares against this reading.
            MainActivity.this.networkConnected = networkConnected;
            updateNetworkIcons();
            // 网络可用且可使用导航浮窗时，启动 SDK
            if (networkConnected && WindowUtil.canUseNavWindow()) {
                LightController.startSdk();
            }
        }
    }

    /**
     * 初始化
     */
    public final void initData() {
        // Settings are fetched only when UserSettingsManager has no tmpUploadLocal; user info and
        // the survey switch are fetched every time. Called after a successful time sync and on
        // each offline-to-online change.
        if (UserSettingsManager.getInstance().tmpUploadLocal == null) {
            requestUserSettings();
        }
        requestUserInfo();
        requestSurveySwitch();
    }

    /**
     * 获取系统时间
     */
    public final void requestServiceTime2() {
        // On success with data, server time goes to DeviceInfo before initData runs. On failure or
        // null data it only logs, so initData then waits for the next offline-to-online change.
        NavApi.getInstance().syncTimeRetry(new ApiCallback<TimeSyncData>() {
            @Override
            public void onSuccess(ApiResponse<TimeSyncData> response) {
                TimeSyncData data = response.getData();
                if (data != null) {
                    DeviceInfo.syncServerTime(data.getTime());
                    initData();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                AppLog.logError("MainActivity", "requestServiceTime() onFailure: " + errorMessage);
            }
        });
    }

    /**
     * 查询调查问卷是否抽中
     */
    public final void requestShowSurvey() {
        NavApi.getInstance().showSurvey(new ApiCallback<SurveyShowData>() {
            @Override
            public void onSuccess(ApiResponse<SurveyShowData> response) {
                SurveyShowData data = response.getData();
                // Null data leaves TrafficLightHelper.wasShown at its previous value; otherwise it
                // takes the server's show flag.
                if (data != null) {
                    TrafficLightHelper.wasShown = data.isShow();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                AppLog.logError("MainActivity", "requestShowSurvey() onFailure: " + errorMessage);
            }
        });
    }

    /**
     * 查询调查问卷开关
     */
    public final void requestSurveySwitch() {
        // Two steps: only when the switch is open does it ask whether the survey is shown; a
        // closed switch or null data sets wasShown to false, while a failed request leaves it
        // unchanged.
        NavApi.getInstance().switchSurvey(new ApiCallback<SurveyShowData>() {
            @Override
            public void onSuccess(ApiResponse<SurveyShowData> response) {
                SurveyShowData data = response.getData();
                if (data != null && data.isOpen()) {
                    requestShowSurvey();
                } else {
                    TrafficLightHelper.wasShown = false;
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                AppLog.logError("MainActivity", "requestSurveySwitch() onFailure: " + errorMessage);
            }
        });
    }

    /**
     * 获取用户信息
     */
    public final void requestUserInfo() {
        NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> response) {
                // The callback may arrive after the activity closed; in that case nothing is
                // cached or applied.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                UserInfoData data = response.getData();
                // This flag feeds only the log line; the data is cached and passed on whether or
                // not a user name is present.
                boolean success = data != null && data.getUser() != null
                        && !TextUtils.isEmpty(data.getUser().getUser_name());
                AppLog.logDebug("MainActivity", "获取用户信息：" + (success ? "成功" : "失败"));
                cacheUserInfo(data);
                updateLoginUI(data);
            }

            @Override
            public void onFailure(String errorMessage) {
                AppLog.logError("MainActivity", "获取用户信息失败：" + errorMessage);
                updateLoginUI(null);
            }
        });
    }

    /**
     * 获取用户配置信息
     */
    public final void requestUserSettings() {
        NavApi.getInstance().getSettings(new ApiCallback<UserSettingsData>() {
            @Override
            public void onSuccess(ApiResponse<UserSettingsData> response) {
                UserSettingsData data = response.getData();
                if (data != null) {
                    // The raw JSON is stored under "device"/"device_settings_service" before the
                    // validity check, so it is written even when the settings fail
                    // isValidSettings.
                    SpHelper.putString("device", "device_settings_service", JsonUtil.toJson(data));
                    // 检查后台配置
                    if (UserSettingsManager.getInstance().isValidSettings(data)) {
                        // Only settings that pass isValidSettings clear the manager's cache, apply
                        // the background theme and reapply the menu highlight.
                        UserSettingsManager.getInstance().clearCache();
                        ThemeUtil.applyBackgroundTheme();
                        applyUserSettings(data);
                    }
                    AppLog.logDebug("MainActivity", "获取用户配置信息成功");
                } else {
                    // An empty response takes the same fallback as a failed request.
                    AppLog.logWarn("MainActivity", "获取用户配置信息为空使用缓存");
                    useCachedSettings();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                AppLog.logError("MainActivity", "获取用户配置信息失败：" + errorMessage);
                useCachedSettings();
            }
        });
    }

    /**
     * The settings' contents are not read here; a non-null value only triggers a redraw of the
     * current menu highlight, and nothing happens before any item is selected.
     */
    public final void applyUserSettings(UserSettingsData settings) {
        if (settings == null) {
            return;
        }
        // Reselecting runs resetMenuItems and then restyles the current item, so colors and icons
        // are applied again.
        if (selectedMenuItem != null) {
            selectMenuItem(selectedMenuItem);
        }
    }

    public final void useCachedSettings() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Reads whatever the manager holds now; when nothing is held, the theme is left as it is.
        UserSettingsData cachedSettings = UserSettingsManager.getInstance().getSettings();
        if (cachedSettings != null) {
            AppLog.logDebug("MainActivity", "使用缓存的用户配置");
            ThemeUtil.applyBackgroundTheme();
            applyUserSettings(cachedSettings);
        } else {
            AppLog.logWarn("MainActivity", "缓存用户配置也为空，使用默认配置");
        }
    }

    /**
     * Restores each menu item to its normal look. Any item whose layout does not match the
     * structure expected by selectMenuItem is skipped silently. Keep both methods in step when
     * the menu layout changes.
     */
    public final void resetMenuItems() {
        // Each step checks child counts and types, so any item whose layout differs from the
        // expected shape is skipped instead of throwing; the try covers resource lookup errors.
        try {
            // The broadcast settings and manual items are LinearLayouts: child 0 is a FrameLayout
            // wrapping the icon ImageView, child 1 is the label TextView.
            if (broadcastSettingsMenu != null && broadcastSettingsMenu.getChildCount() >= 2) {
                View iconContainer = broadcastSettingsMenu.getChildAt(0);
                View textView = broadcastSettingsMenu.getChildAt(1);
                if (iconContainer instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) iconContainer;
                    frameLayout.setBackgroundResource(R.drawable.bg_transparent);
                    if (frameLayout.getChildCount() > 0) {
                        View icon = frameLayout.getChildAt(0);
                        if (icon instanceof ImageView) {
                            ((ImageView) icon).setImageResource(R.mipmap.icon_menu_speak_normal);
                        }
                    }
                }
                if (textView instanceof TextView) {
                    ((TextView) textView).setTextColor(getResources().getColor(R.color.menu_text_normal));
                }
            }
            if (manualMenu != null && manualMenu.getChildCount() >= 2) {
                View iconContainer = manualMenu.getChildAt(0);
                View textView = manualMenu.getChildAt(1);
                if (iconContainer instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) iconContainer;
                    frameLayout.setBackgroundResource(R.drawable.bg_transparent);
                    if (frameLayout.getChildCount() > 0) {
                        View icon = frameLayout.getChildAt(0);
                        if (icon instanceof ImageView) {
                            ((ImageView) icon).setImageResource(R.mipmap.icon_menu_manual_normal);
                        }
                    }
                }
                if (textView instanceof TextView) {
                    ((TextView) textView).setTextColor(getResources().getColor(R.color.menu_text_normal));
                }
            }
            // The check update and user info items are FrameLayouts that wrap a LinearLayout of
            // the same icon-then-label shape, one level deeper.
            if (checkUpdateMenu != null && checkUpdateMenu instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) checkUpdateMenu;
                if (frameLayout.getChildCount() > 0) {
                    View linearLayoutView = frameLayout.getChildAt(0);
                    if (linearLayoutView instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) linearLayoutView;
                        if (linearLayout.getChildCount() >= 2) {
                            View iconContainer = linearLayout.getChildAt(0);
                            View textView = linearLayout.getChildAt(1);
                            if (iconContainer instanceof FrameLayout) {
                                FrameLayout iconFrameLayout = (FrameLayout) iconContainer;
                                iconFrameLayout.setBackgroundResource(R.drawable.bg_transparent);
                                if (iconFrameLayout.getChildCount() > 0) {
                                    View icon = iconFrameLayout.getChildAt(0);
                                    if (icon instanceof ImageView) {
                                        ((ImageView) icon).setImageResource(R.mipmap.icon_menu_update_normal);
                                    }
                                }
                            }
                            if (textView instanceof TextView) {
                                ((TextView) textView).setTextColor(getResources().getColor(R.color.menu_text_normal));
                            }
                        }
                    }
                }
            }
            if (userInfoMenu != null && userInfoMenu instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) userInfoMenu;
                if (frameLayout.getChildCount() > 0) {
                    View linearLayoutView = frameLayout.getChildAt(0);
                    if (linearLayoutView instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) linearLayoutView;
                        if (linearLayout.getChildCount() >= 2) {
                            View iconContainer = linearLayout.getChildAt(0);
                            View textView = linearLayout.getChildAt(1);
                            if (iconContainer instanceof FrameLayout) {
                                FrameLayout iconFrameLayout = (FrameLayout) iconContainer;
                                iconFrameLayout.setBackgroundResource(R.drawable.bg_transparent);
                                if (iconFrameLayout.getChildCount() > 0) {
                                    View icon = iconFrameLayout.getChildAt(0);
                                    if (icon instanceof ImageView) {
                                        ((ImageView) icon).setImageResource(R.mipmap.icon_menu_mine);
                                    }
                                }
                            }
                            if (textView instanceof TextView) {
                                ((TextView) textView).setTextColor(getResources().getColor(R.color.menu_text_normal));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity", "resetMenuItems() Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the JSON of the whole response data under "user"/"user_info", overwriting the
     * previous value.
     */
    public final void cacheUserInfo(UserInfoData data) {
        SpHelper.putString("user", "user_info", JsonUtil.toJson(data));
    }

    public final void updateLoginUI(UserInfoData data) {
    }

    /**
     * Without location permission the no-GPS icon is shown whatever hasLocation says; with
     * permission, true shows icon_gps_yes and false shows the low-signal icon.
     */
    public final void updateGpsStatusIcon(boolean hasLocation) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (gpsStatusIcon == null) {
            return;
        }
        if (!PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS)) {
            showNoGpsIcon();
            return;
        }
        int drawableRes = hasLocation ? R.mipmap.icon_gps_yes : R.mipmap.icon_error_gps_low;
        gpsStatusIcon.setImageResource(drawableRes);
    }

    /**
     * Shows the no-GPS icon without looking at permission; the arg1 2 message and
     * updateGpsStatusIcon both lead here.
     */
    public final void showNoGpsIcon() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (gpsStatusIcon != null) {
            gpsStatusIcon.setImageResource(R.mipmap.icon_gps_none);
        }
    }

    public final void findViews() {
        try {
            // findViewById returns null for an id missing from the layout; later code checks these
            // fields for null instead of failing here.
            broadcastSettingsMenu = findViewById(R.id.ll_broadcast_settings);
            manualMenu = findViewById(R.id.ll_manual);
            checkUpdateMenu = findViewById(R.id.ll_check_update);
            avatarIcon = findViewById(R.id.iv_avatar);
            userInfoMenu = findViewById(R.id.fl_user_info);
            newVersionIcon = findViewById(R.id.iv_new_version);

            networkStatusIcon = findViewById(R.id.iv_network_status);
            gpsStatusIcon = findViewById(R.id.iv_gps_status);
            homeBackIcon = findViewById(R.id.iv_home_back);
            quitIcon = findViewById(R.id.iv_quit);
            vipTagIcon = findViewById(R.id.iv_vip_tag);
            discountTagIcon = findViewById(R.id.iv_discount_tag);
            // Disable click/focus on status bar title
            View statusBar = findViewById(R.id.sl_status_bar);
            if (statusBar != null) {
                statusBar.setClickable(false);
                statusBar.setFocusable(false);
                statusBar.setFocusableInTouchMode(false);
            }

            // Only the four menu items are reported; a missing status icon is left null and
            // skipped by the null checks in the icon updaters.
            if (broadcastSettingsMenu == null || manualMenu == null
                    || checkUpdateMenu == null || userInfoMenu == null) {
                AppLog.logError("MainActivity", "initView() failed: some views are null");
                AppLog.logError("MainActivity",
                        "llBroadcastSettings=" + broadcastSettingsMenu +
                                ", llManual=" + manualMenu +
                                ", llCheckUpdate=" + checkUpdateMenu +
                                ", llUserInfo=" + userInfoMenu);
            }

        } catch (Exception e) {
            AppLog.logError("MainActivity", "initView() Exception: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * All six views share this activity as their listener, and onClick tells them apart by view
     * id.
     */
    public final void initListeners() {
        try {
            if (userInfoMenu != null) {
                userInfoMenu.setOnClickListener(this);
            }
            if (broadcastSettingsMenu != null) {
                broadcastSettingsMenu.setOnClickListener(this);
            }
            if (manualMenu != null) {
                manualMenu.setOnClickListener(this);
            }
            if (checkUpdateMenu != null) {
                checkUpdateMenu.setOnClickListener(this);
            }
            if (quitIcon != null) {
                quitIcon.setOnClickListener(this);
            }
            if (homeBackIcon != null) {
                homeBackIcon.setOnClickListener(this);
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity", "initListener() Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        // Menu branches highlight the item, show a new fragment with forceShow, store
        // selectedIndex, then drop to adaptDensity at the end; home-back, quit and unknown ids
        // return early and skip it.
        if (v.getId() == R.id.ll_broadcast_settings) {
            // Only this item ignores a tap on the item already selected; the other menu items
            // build a fresh fragment on every tap.
            if (selectedMenuItem == broadcastSettingsMenu)
                return;
            selectMenuItem(broadcastSettingsMenu);
            showFragment(new BroadcastSettingsFragment(), true);
            selectedIndex = 0;
        } else if (v.getId() == R.id.ll_manual) {
            selectMenuItem(manualMenu);
            showFragment(new UserManualFragment(), true);
            selectedIndex = 1;
        } else if (v.getId() == R.id.ll_check_update) {
            selectMenuItem(checkUpdateMenu);
            showFragment(new CheckUpdateFragment(), true);
            selectedIndex = 2;
        } else if (v.getId() == R.id.fl_user_info) {
            // Taps on the user info item pass through ClickThrottle per view, so rapid repeats are
            // dropped before a new VIP fragment is built.
            if (!ClickThrottle.allowViewClick(v)) {
                return;
            }

            selectMenuItem(userInfoMenu);
            showFragment(new MineVipFragment(), true);
            selectedIndex = 4;
        } else if (v.getId() == R.id.iv_home_back) {
            AppLog.logDebug("MainActivity", "home_back clicked, id=" + v.getId());
            if (!ClickThrottle.allowViewClick(v)) {
                AppLog.logDebug("MainActivity", "home_back click blocked by ClickUtil");
                return;
            }
            // Starts the same background kill countdown as onBackPressed before finishing.
            BackgroundKillTimer.Companion.obtainInstance().startCountdown();
            finish();
            return;
        } else if (v.getId() == R.id.iv_quit) {
            // Disabling the button makes extra taps during the 500 ms delay do nothing. Polling is
            // cancelled and paused at once, while the windows and service countdown are shut down
            // only after the delay.
            v.setEnabled(false);
            TrafficLightHelper.cancelPoll();
            DebounceTimer.Companion.getInstance().cancel();
            TrafficLightHelper.pollPaused = true;
            AppLog.logError("--tester---", "stopstartsystem:" + TrafficLightHelper.pollPaused);
            long delayMillis = 500;
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity finishes during the delay, the runnable returns before it
                    // hides the windows or enables the button again.
                    if (isFinishing()) {
                        return;
                    }

                    GuideWindow.getInstance().hide();
                    NavWindow.hideWindow();
                    ServiceCountdown.Companion.getInstance().cancelCountdown();
                    AppLog.logDebug("MainActivity", "quit-click");
                    v.setEnabled(true);
                    finish();
                }
            }, delayMillis);
            return;
        } else {
            return;
        }
        // Runs only after a menu switch, because every other branch returns before reaching it.
        DeviceInfo.adaptDensity(this, getApplication());
    }

    /**
     * 检查悬浮窗权限和定位权限，只针对缺失的权限弹对应弹窗
     */
    public void checkAllPermissions(boolean isSecond) {
        // Checks the overlay permission first and location second; each missing permission ends
        // the call with a return, so the user info request, SDK start and update check at the end
        // run only when both are granted.
        try {
            // 1. 检查悬浮窗权限
            boolean hasWindowPermission = WindowUtil.hasWindowPermission();

            // 2. 检查定位权限
            boolean hasLocationPermission;
            // A failed location check counts as not granted, so the method goes on to the request
            // path instead of aborting.
            try {
                hasLocationPermission = PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
            } catch (Exception e) {
                AppLog.logError("MainActivity", "PermissionUtilEx.hasPermissions() Exception: " + e.getMessage(), e);
                hasLocationPermission = false;
            }

            AppLog.logDebug("MainActivity", "checkAllPermissions() called: existWindowPermission = " + hasWindowPermission
                    + ", hasPermissions = " + hasLocationPermission);

            // 3. 悬浮窗权限未授权，弹出提示弹窗
            if (!hasWindowPermission) {
                // Tracking value 0 records that the overlay permission is missing; the location
                // branch below records 1, meaning the overlay permission was held.
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_pm_float(0);
                // Without a package installer the pending permission callback is cancelled and no
                // dialog is shown.
                if (!PackageInstallerUtil.hasInstaller(this)) {
                    PermissionUtilEx.PermissionCallback.cancelPending();
                    AppLog.logDebug("MainActivity", "permission-windowPermission: 没有找到 Packageinstall");
                    return;
                }
                // 检查弹窗是否已经显示，避免重复弹出
                Fragment existingDialog = getSupportFragmentManager().findFragmentByTag("window_permission_dialog");
                // The dialog is added with this tag below, so finding it means one is already
                // showing or queued.
                if (existingDialog != null) {
                    AppLog.logDebug("MainActivity", "windowPermissionTipDialog 已经显示，不再重复弹出");
                    return;
                }
                // Set before the preference check, so it turns true even when the dialog is
                // skipped because it was shown before.
                windowPermissionDialogShown = true;
                // The dialog appears the first time ever, or whenever isSecond is true; later
                // calls with false return silently. The preference is written right after the
                // commit, so a second dialog needs isSecond.
                if (!SpHelper.getBoolean("permission", "permission_float_show", false) || isSecond) {
                    CommonConfirmDialogFragment fragment = CommonConfirmDialogFragment.newInstance(
                            "缺少悬浮窗口权限",
                            "是否前往设置？",
                            new CommonConfirmDialogFragment.SimpleConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // 打开系统悬浮窗权限设置页面
                                    WindowUtil.requestWindowPermission(MainActivity.this);
                                }

                                @Override
                                public void onCancel() {
                                    super.onCancel();
                                    ToastUtil.showToast("缺少悬浮窗口权限");
                                    // Cancelling the overlay dialog goes on to the location
                                    // request, so location can still be granted without the
                                    // overlay permission.
                                    locationPermissionPending = true;
                                    applyPermissionsFromActivity();
                                }
                            });
                    getSupportFragmentManager().beginTransaction()
                            .add(fragment, "window_permission_dialog")
                            .commit();
                    SpHelper.putBoolean("permission", "permission_float_show", true);
                }
                // Returns whether or not a dialog was shown, so location is not requested in this
                // same call while the overlay permission is missing.
                return;
            }

            // 4. 定位权限未授权，申请定位权限
            if (!hasLocationPermission) {
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_pm_float(1);
                AppLog.logDebug("MainActivity", "----loction--:" + SpHelper.getBoolean("permission", "permission_location_show", false));
                // 首次或再次检查时申请定位权限，否则提示无定位权限
                if (!SpHelper.getBoolean("permission", "permission_location_show", false) || isSecond) {
                    applyPermissionsFromActivity();
                } else {
                    NavWindow.getInstance().showErrorStatus("无定位权限");
                    sendGpsNone();
                }
                SpHelper.putBoolean("permission", "permission_location_show", true);
                return;
            }

            // 5. 悬浮窗权限和定位权限都已授权，才请求用户信息
            NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
                @Override
                public void onSuccess(ApiResponse<UserInfoData> response) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The check runs when the response arrives, not when the request was sent, so
                    // a response that lands after onPause opens no page.
                    if (!resumed) {
                        AppLog.logDebug("MainActivity", "Activity 不在前台，不弹出新手引导网页");
                        return;
                    }
                    UserInfoData data = response.getData();
                    if (data == null || TextUtils.isEmpty(data.getGuide())) {
                        return;
                    }
                    AppLog.logDebug("MainActivity", "用户有新手引导url，url：" + data.getGuide());
                    if (!guideShown) {
                        WebActivity.startWithTitle(MainActivity.this, data.getGuide(), "新手引导");
                        guideShown = true;
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    AppLog.logError("MainActivity", "获取用户信息失败：" + errorMessage);
                }
            });
            // 未弹出悬浮窗权限弹窗时，从登录页进入则显示“服务中”状态
            if (!windowPermissionDialogShown) {
                // Shows the in-service status only for a launch from the login screen, when the
                // nav window is hidden or the guide state is not APP_ERROR.
                if (!NavWindow.getInstance().isWindowShowing() ||
                        GuideWindow.getInstance().getState() != GuideWindow.GuideState.APP_ERROR) {

                    if (fromSource.equals("login")) {
                        NavWindow.getInstance().handleStatusMessage(true, "服务中");
                    }
                }
            }
            // 从登录页进入时启动 SDK
            if (fromSource.equals("login")) {
                AppLog.logError("MainActivity", "isfrom login - init sdk: LightController.start()");
                LightController.startSdk();
            }
            // Passes true so an available update also opens the update dialog, not just the red
            // dot.
            checkAppUpdateState(true);
        } catch (Exception e) {
            AppLog.logError("MainActivity", "checkAllPermissions() Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Skipped when offline, not in the foreground or finishing. onResume passes false, so only the
     * dot changes; the permission flow passes true, which can also open the update dialog.
     */
    public final void checkAppUpdateState(boolean onStart) {
        if (!NetworkUtil.isNetworkConnected()) {
            return;
        }
        if (!isForeground() || isFinishing()) {
            return;
        }
        AppUpdateChecker.checkForUpdate(new AppUpdateChecker.UpdateCallback() {
            @Override
            public void onResult(boolean hasUpdate, AppVersionData versionData) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A forced-upgrade value of 1 stops the SDK, whether or not hasUpdate is true.
                if (versionData != null && versionData.getForceUpgrage() == 1) {
                    LightController.stopSdk();
                }
                if (newVersionIcon != null) {
                    newVersionIcon.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
                }
                // Example: onResume with an update available passes onStart false, so only
                // newVersionIcon becomes visible; the permission flow with the same result also
                // opens the dialog.
                if (onStart && hasUpdate) {
                    CheckUpdateFragment.showUpdateDialog(MainActivity.this, versionData, true);
                }
                AppLog.logDebug("MainActivity", "检查更新完成，是否有更新: " + hasUpdate);
            }
        });
    }

    /**
     * Requests the location permissions; both callbacks clear locationPermissionPending, set the
     * location tracking value and end with an update check that may open the update dialog.
     */
    public final void applyPermissionsFromActivity() {
        try {
            // Same installer guard as the overlay branch: without one, the pending callback is
            // cancelled and no request is made.
            if (!PackageInstallerUtil.hasInstaller(this)) {
                PermissionUtilEx.PermissionCallback.cancelPending();
                AppLog.logDebug("MainActivity", "permission-windowPermission: 没有找到 Packageinstall");
                return;
            }
            // Set before the request call so the flag is already true when the system dialog
            // appears; the catch below clears it if the request throws.
            locationPermissionPending = true;
            PermissionUtilEx.requestPermissions(this, PermissionUtilEx.LOCATION_PERMISSIONS, new PermissionUtilEx.PermissionCallback() {
                @Override
                public void onDenied(List<String> deniedList) {
                    super.onDenied(deniedList);
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    ToastUtil.showToast("缺少位置权限");
                    NavWindow.getInstance().showErrorStatus("无定位权限");
                    sendGpsNone();
                    locationPermissionPending = false;
                    DataTrackingManager.companion.getInstance().getTrackingBean().setData_pm_loction(0);
                    checkAppUpdateState(true);
                }

                @Override
                public void onGranted(List<String> grantedList, boolean allGranted) {
                    super.onGranted(grantedList, allGranted);
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    locationPermissionPending = false;
                    DataTrackingManager.companion.getInstance().getTrackingBean().setData_pm_loction(1);
                    // allGranted false with a grant callback means only part of the list was
                    // granted, which opens the first-authorization guide window.
                    if (!allGranted) {
                        try {
                            NavWindow.getInstance().showGuideWindow(GuideWindow.GuideState.FIRST_AUTHORIZATION);
                        } catch (Exception e) {
                            AppLog.logError("MainActivity", "显示引导浮窗失败: " + e.getMessage());
                        }
                    }
                    checkAppUpdateState(true);
                }
            });
        } catch (Exception e) {
            AppLog.logError("MainActivity", "applyAllPermissions() Exception: " + e.getMessage(), e);
            locationPermissionPending = false;
        }

    }

    /**
     * 更新网络图标
     */
    public final void updateNetworkIcons() {
        // Takes the same background-read-then-post path as refreshNetworkStatusAsync, ending in
        // updateNetworkIcon.
        refreshNetworkIcon();
    }

    /**
     * 在后台读取网络状态后刷新网络图标
     */
    private void refreshNetworkIcon() {
        // The reads run on a worker thread; only the icon update is posted back to the main
        // thread.
        ThreadUtils.execute(() -> {
            boolean isOnline = NetworkUtil.isOnline();
            NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
            ThreadUtils.getMainHandler().post(() -> applyNetworkStatusRefresh(isOnline, networkType));
        });
    }

    /**
     * The finishing and null-view checks cover the time between the background read and this post.
     */
    private void applyNetworkStatusRefresh(boolean isOnline, NetworkUtil.NetworkType networkType) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (networkStatusIcon == null) {
            return;
        }
        updateNetworkIcon(isOnline, networkType);
    }

    /**
     * Passes no error, so an online reading always shows the normal connected icon.
     */
    public final void updateNetworkIcon(boolean isOnline, NetworkUtil.NetworkType networkType) {
        updateNetworkIconDetail(false, isOnline, networkType);
    }

    /**
     * 更新网络图标状态
     *
     * @param hasError 是否存在网络异常
     */
    public final void updateNetworkIconDetail(boolean hasError, boolean isOnline, NetworkUtil.NetworkType networkType) {
        // Picks the icon from three inputs and sets it through the view's own queue.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (networkStatusIcon != null) {
            int drawable;
            // Offline: WIFI shows icon_wifi_none, MOBILE shows icon_mobile_none, and any other
            // type falls back to the WiFi icon.
            if (!isOnline) {
                if (networkType == NetworkUtil.NetworkType.WIFI) {
                    drawable = R.mipmap.icon_wifi_none;
                } else if (networkType == NetworkUtil.NetworkType.MOBILE) {
                    drawable = R.mipmap.icon_mobile_none;
                } else {
                    drawable = R.mipmap.icon_wifi_none;
                }
            } else {
                // Online: hasError picks the error variant; for example online MOBILE with an
                // error shows icon_phone_net_error, and without an error icon_mobile_yes.
                if (networkType == NetworkUtil.NetworkType.WIFI) {
                    drawable = hasError ? R.mipmap.icon_wifi_error : R.mipmap.icon_wifi_yes;
                } else if (networkType == NetworkUtil.NetworkType.MOBILE) {
                    drawable = hasError ? R.mipmap.icon_phone_net_error : R.mipmap.icon_mobile_yes;
                } else {
                    drawable = hasError ? R.mipmap.icon_wifi_error : R.mipmap.icon_wifi_yes;
                }
            }
            // drawable is assigned once on every branch, so the anonymous runnable can capture it.
            networkStatusIcon.post(new Runnable() {
                @Override
                public void run() {
                    networkStatusIcon.setImageResource(drawable);
                }
            });
        }
    }

    /**
     * 网络请求结果事件，刷新网络图标
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageNetEvent messageEvent) {
        // EventBus delivers this on the main thread and the state is read right here, unlike the
        // other icon paths, which read it on a worker.
        boolean isOnline = NetworkUtil.isOnline();
        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (networkStatusIcon == null) {
            return;
        }
        // "net_error" shows the error variant for the current type; "net_success" starts an async
        // refresh, which has no error flag and so replaces the error icon; any other message
        // changes nothing.
        if (messageEvent.message.equals("net_error")) {
            updateNetworkIconDetail(true, isOnline, networkType);
        } else if (messageEvent.message.equals("net_success")) {
            refreshNetworkStatusAsync();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the static index under "selViewIndex"; onCreate restores nothing from this key.
        outState.putInt("selViewIndex", selectedIndex);
    }

    public final void logDeviceModel() {
        AppLog.logDebug("MainActivity", "logDeviceModel() model: " + DeviceInfo.getDeviceModel());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Undoes the registrations made in onCreate; both sit in the try, so a failure in one
            // is logged and skips the steps after it.
            EventBus.getDefault().unregister(this);
            unregisterNetworkReceiver();
            // The identity check keeps a newer instance, created before this one is destroyed, as
            // the tracked one.
            if (instance == this) {
                instance = null;
            }
            // 清理可能残留的弹窗
            Fragment loginDialog = getSupportFragmentManager()
                    .findFragmentByTag("login_kickout_dialog");
            // Only dialogs that are visible are dismissed; a hidden fragment under either tag is
            // left alone.
            if (loginDialog != null && loginDialog.isVisible()) {
                ((DialogFragment) loginDialog).dismiss();
            }
            Fragment otherDialog = getSupportFragmentManager()
                    .findFragmentByTag("login_other_dialog");
            if (otherDialog != null && otherDialog.isVisible()) {
                ((DialogFragment) otherDialog).dismiss();
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity", "onDestroy() called, error: " + e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the broadcast settings page reacts, and only when it is both the selected menu item
        // and the current fragment.
        super.onConfigurationChanged(newConfig);
        // 如果当前是语音设置页面，重新应用按钮宽度设置
        if (selectedMenuItem == broadcastSettingsMenu &&
                currentFragment instanceof BroadcastSettingsFragment) {
            ((BroadcastSettingsFragment) currentFragment).updateButtonWidths();
        }
        AppLog.logDebug("MainActivity", "onConfigurationChanged() called, orientation changed");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the work below so isForeground is already true when checkAppUpdateState runs
        // later in this method.
        resumed = true;

        WindowUtil.decreaseLaunchFailCount();
        try {
            // 从授权页返回时，若已获取悬浮窗权限则关闭悬浮窗权限弹窗
            dismissWindowPermissionDialogIfGranted();
            // 恢复时刷新网络和 GPS 状态
            refreshNetworkStatusAsync();
            // Resume uses GpsLocator.isGpsSignalOk for the icon, while onCreate uses hasLocation.
            updateGpsStatusIcon(GpsLocator.isGpsSignalOk());
            // 延迟重新检查权限
            ThreadUtils.getMainHandler().postDelayed(() -> {
                // The permission check runs 1500 ms later, by which time the overlay dialog may
                // already have been dismissed above; the dialog tag check in checkAllPermissions
                // stops a duplicate.
                checkPermissionsDelayed();
            }, 1500);
            // 恢复时检测应用是否有更新
            checkAppUpdateState(false);
            // Loads VIP data with loading false; showFragment passes true.
            loadVipInfo(false);
        } catch (Exception e) {
            AppLog.logError("MainActivity", "onResume() dismissWindowPermissionDialogIfGranted: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so isForeground and the guide-page check in checkAllPermissions treat the
        // activity as in the background.
        resumed = false;
    }

    /**
     * 检测悬浮窗权限是否已获取，如果用户从授权页返回且权限已获取，则立即关闭悬浮窗权限弹窗
     */
    public final void dismissWindowPermissionDialogIfGranted() {
        // Covers a return from the system settings page: if the permission is now held, the tagged
        // dialog is closed without waiting for the delayed permission check.
        boolean hasWindowPermission = WindowUtil.hasWindowPermission();
        if (hasWindowPermission) {
            // 检查悬浮窗权限弹窗是否正在显示
            Fragment windowPermissionDialog = getSupportFragmentManager().findFragmentByTag("window_permission_dialog");
            if (windowPermissionDialog != null && windowPermissionDialog.isVisible()) {
                AppLog.logDebug("MainActivity", "权限已获取，立即关闭悬浮窗权限弹窗");
                ((DialogFragment) windowPermissionDialog).dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The countdown starts before the default back handling finishes the activity, the same as
        // the home-back button.
        BackgroundKillTimer.Companion.obtainInstance().startCountdown();
        super.onBackPressed();
    }

    public final void showNetworkErrorToast(boolean connected) {
        // Shows the toast only when connected is false; a connected state produces nothing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!connected) {
            ToastUtil.showToast("网络异常，请检查后重试。");
        }
    }

    public final void registerNetworkReceiver() {
        // The null check stops a second registration; if registerReceiver throws, the field stays
        // set, so no later call tries again.
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                registerReceiver(networkReceiver, filter);
                AppLog.logDebug("MainActivity", "网络状态监听已注册");
            } catch (Exception e) {
                AppLog.logError("MainActivity", "注册网络状态监听失败: " + e.getMessage());
            }
        }
    }

    public final void unregisterNetworkReceiver() {
        // The field is cleared only after a successful unregister, so a failed attempt leaves it
        // set for another try.
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
                AppLog.logDebug("MainActivity", "网络状态监听已注销");
            } catch (Exception e) {
                AppLog.logError("MainActivity", "注销网络状态监听失败: " + e.getMessage());
            }
        }
    }

    public final void showFragment(Fragment fragment, boolean forceShow) {
        // The tag is the fragment's simple class name, so the manager holds at most one fragment
        // per class in the container.
        if (fragment == null) {
            return;
        }
        // A current MineVipFragment always releases its resources here, even when the request
        // below returns early because the new fragment is the same class.
        if (currentFragment != null && currentFragment.getClass().equals(MineVipFragment.class)) {
            AppLog.logError("--tester--- isdestory");
            ((MineVipFragment) currentFragment).releaseResources();
        }
        // With forceShow false, a request for the class already on screen does nothing; every
        // caller in this activity passes true.
        if (!forceShow && currentFragment != null && currentFragment.getClass().equals(fragment.getClass())) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentFragment != null) {
            // The outgoing fragment is hidden, not removed, so it stays in the manager unless a
            // later forceShow replaces its tag.
            transaction.hide(currentFragment);
        }

        // 获取Fragment的TAG（用类名作为标识）
        String tag = fragment.getClass().getSimpleName();

        // 检查Fragment是否已经存在FragmentManager中
        Fragment fragmentInManager = fragmentManager.findFragmentByTag(tag);

        if (fragmentInManager != null) {
            // forceShow false shows the existing instance and discards the new one; forceShow true
            // removes the existing instance and adds the new one under the same tag.
            if (!forceShow) {
                transaction.show(fragmentInManager);
                currentFragment = fragmentInManager;
            } else {
                transaction.remove(fragmentInManager);
                transaction.add(R.id.fl_content_container, fragment, tag);
                currentFragment = fragment;
            }
        } else {
            // Fragment不存在，添加新的Fragment
            transaction.add(R.id.fl_content_container, fragment, tag);
            currentFragment = fragment;
        }

        // commit runs asynchronously, but currentFragment has already been set above, so
        // loadVipInfo below sees the new fragment even though it is not attached yet.
        transaction.commit();
        // Every fragment switch reloads VIP data with loading true, which also refreshes the tags
        // and the current fragment's VIP-dependent views.
        loadVipInfo(true);
    }

    /**
     * 选择菜单项并更新UI状态
     *
     * @param selectedItem 要选中的菜单项View
     */
    public final void selectMenuItem(View selectedItem) {
        // Resets all items first, then finds the icon container, icon and label by the same layout
        // shape that resetMenuItems expects.
        if (selectedItem == null) {
            AppLog.logError("MainActivity", "selectMenuItem: selectedItem is null");
            return;
        }
        try {
            // 先重置所有菜单项的状态
            resetMenuItems();

            FrameLayout frameLayout = null;
            ImageView icon = null;
            TextView textView = null;

            // The check update and user info items need one more unwrap, since their
            // icon-and-label row sits inside a FrameLayout.
            if (selectedItem == checkUpdateMenu || selectedItem == userInfoMenu) {
                if (selectedItem instanceof FrameLayout) {
                    FrameLayout flItem = (FrameLayout) selectedItem;
                    if (flItem.getChildCount() > 0) {
                        View childView = flItem.getChildAt(0);
                        if (childView instanceof LinearLayout) {
                            LinearLayout linearLayout = (LinearLayout) childView;
                            if (linearLayout.getChildCount() >= 2) {
                                View iconContainer = linearLayout.getChildAt(0);
                                View textViewView = linearLayout.getChildAt(1);
                                if (iconContainer instanceof FrameLayout) {
                                    frameLayout = (FrameLayout) iconContainer;
                                    if (frameLayout.getChildCount() > 0) {
                                        View iconView = frameLayout.getChildAt(0);
                                        if (iconView instanceof ImageView) {
                                            icon = (ImageView) iconView;
                                        }
                                    }
                                }
                                if (textViewView instanceof TextView) {
                                    textView = (TextView) textViewView;
                                }
                            }
                        }
                    }
                }
            } else if (selectedItem instanceof LinearLayout) {
                // The broadcast settings and manual items hold the icon container and label
                // directly.
                LinearLayout linearLayout = (LinearLayout) selectedItem;
                if (linearLayout.getChildCount() >= 2) {
                    View iconContainer = linearLayout.getChildAt(0);
                    View textViewView = linearLayout.getChildAt(1);

                    if (iconContainer instanceof FrameLayout) {
                        frameLayout = (FrameLayout) iconContainer;
                        if (frameLayout.getChildCount() > 0) {
                            View iconView = frameLayout.getChildAt(0);
                            if (iconView instanceof ImageView) {
                                icon = (ImageView) iconView;
                            }
                        }
                    }
                    if (textViewView instanceof TextView) {
                        textView = (TextView) textViewView;
                    }
                }
            }

            // The selection background is applied as soon as the container is found, even if the
            // icon or label is missing.
            if (frameLayout != null) {
                frameLayout.setBackgroundResource(R.drawable.bg_menu_select);
            }

            // The selected color and icon are applied only when both views are found; the icon is
            // chosen by comparing the item with the four menu fields by identity.
            if (icon != null && textView != null) {
                int selectedColor = getResources().getColor(R.color.menu_text_selected);
                textView.setTextColor(selectedColor);

                if (selectedItem == broadcastSettingsMenu) {
                    icon.setImageResource(R.mipmap.icon_menu_speak_select);
                } else if (selectedItem == manualMenu) {
                    icon.setImageResource(R.mipmap.icon_menu_manual_select);
                } else if (selectedItem == checkUpdateMenu) {
                    icon.setImageResource(R.mipmap.icon_menu_update_select);
                } else if (selectedItem == userInfoMenu) {
                    icon.setImageResource(R.mipmap.icon_menu_mine_sel);
                }
            }

            // Recorded even when the layout did not match, so onClick and applyUserSettings still
            // treat this item as selected.
            selectedMenuItem = selectedItem;

        } catch (Exception e) {
            AppLog.logError("MainActivity", "selectMenuItem() Exception: " + e.getMessage(), e);
        }
    }

    /**
     * 加载VIP信息
     */
    public void loadVipInfo(boolean loading) {
        // The callback shows exactly one tag at most: the VIP tag for a VIP; otherwise the
        // discount tag, only when a non-null client config marks a new user as able to claim VIP,
        // with its image loaded by Glide from that config. It then refreshes the VIP-dependent
        // views of the current fragment.
        VipManager.getInstance().loadVip(loading, new Function1<VipData, Unit>() {
            @Override
            public Unit invoke(VipData vipData) {
                // 根据VIP信息显示tag
                if (VipManager.getInstance().isVip()) {
                    // 用户是VIP
                    vipTagIcon.setVisibility(View.VISIBLE);
                    discountTagIcon.setVisibility(View.GONE);
                } else {
                    // 用户不是VIP
                    vipTagIcon.setVisibility(View.GONE);
                    // 检查是否新用户可领取VIP
                    if (vipData != null && vipData.getClient_config() != null && vipData.getClient_config().isNew_user_vip_claimable()) {
                        // 显示限时优惠tag并加载对应图片
                        discountTagIcon.setVisibility(View.VISIBLE);
                        Glide.with(AppContext.getContext())
                                .load(vipData.getClient_config().getNew_user_vip_img())
                                .into(discountTagIcon);
                    } else {
                        // 隐藏限时优惠tag
                        discountTagIcon.setVisibility(View.GONE);
                    }
                }
                // Matches the exact class, so only the broadcast settings page gets its safety
                // reminder and electronic eye views refreshed.
                if (currentFragment != null && currentFragment.getClass().equals(BroadcastSettingsFragment.class)) {
                    ((BroadcastSettingsFragment) currentFragment).updateSafetyReminderUi();
                    ((BroadcastSettingsFragment) currentFragment).updateElectronicEyeUi();
                }
                // Likewise, only a current MineVipFragment refreshes its user info when VIP data
                // arrives.
                if (currentFragment != null && currentFragment.getClass().equals(MineVipFragment.class)) {
                    ((MineVipFragment) currentFragment).refreshUserInfo();
                }
                return null;
            }
        });
    }

}
