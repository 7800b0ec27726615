/*
 * Drives a floating overlay that shows either a traffic-light navigation bar (mode 2) or a guide
 * and status panel (mode 1). updateLightInfo is the main entry: error statuses go through
 * showErrorStatus and handleStatusMessage, which queue a delayed guide message. A crossing with
 * something to show opens, rebuilds or updates the nav bar, and no crossing ahead hides the window
 * and starts the service countdown. The window and its views sit in static fields shared by the
 * static update methods and the single lazily created instance, and release clears them. A show
 * runs showWindow for the position, then createWindow to inflate, then after 400 ms the drag rule
 * with the restored lock, and after 1000 ms showWindowView.
 */
package app.guide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lihang.ShadowLayout;
import com.mojoxing.light.R;
import com.aldanix.light.LightConstant;
import com.aldanix.light.bean.CrossTli;
import com.aldanix.light.bean.GWInfoResult;
import com.aldanix.light.bean.GuideInfoResult;
import com.aldanix.light.bean.LightInfoResult;
import com.aldanix.light.bean.LightPhase;
import com.aldanix.nav.bean.MessageNetEvent;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.floating.NavBarView;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.util.AppApplication;

import com.hjq.window.EasyWindow;
import com.hjq.window.OnWindowViewClickListener;
import app.light.CrossTliHelper;
import app.sync.TimeSyncStub;
import app.location.GpsLocator;
import app.util.AnalyticsUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.ClickThrottle;
import app.util.DataTrackingManager;
import app.util.LaneIconHelper;
import app.util.NetworkUtil;
import app.util.ScreenUtil;
import app.util.ServiceCountdown;
import app.util.SpHelper;
import app.util.ThemeUtil;
import app.util.ThreadUtils;
import app.util.ToastUtil;
import app.util.UserSettingsManager;
import app.util.ViewScaleUtil;

import app.window.NavFloatWindow;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * One instance comes from getInstance, but the window and view references are static, so static
 * and instance methods read the same state; after release every view reference is null until
 * initView runs again.
 */
public class NavWindow {
    /**
     * Set only by getInstance; several static methods dereference it directly
     * (instance.floatController), so getInstance must have run before they are called.
     */
    public static NavWindow instance;
    /**
     * Content view of the nav layout, set by initView; refreshTheme, scheduleThemeRefresh and the
     * scheduled runnable do nothing while it is null.
     */
    public static View windowView;
    /**
     * Measured by relayoutWindow to size the window; while the guide is showing, relayoutWindow
     * swaps in the guide window's root and leaves it there.
     */
    public static ViewGroup rootLayout;
    /**
     * Toggled together with hideEnterIcon by setContainerVisible: when one is shown the other is
     * gone.
     */
    public static ViewGroup navContainer;
    /**
     * Null means no nav layout is inflated; the static update methods and isNavBarShowing check it
     * before use.
     */
    public static NavBarView navBarView;
    public static ViewGroup loadingLayout;
    public static ImageView hideEnterIcon;
    public static View pointView;
    /**
     * Obtained from NavWindowManager.requireWindow in showWindow and set back to null by release
     * or by a failed show.
     */
    public static NavFloatWindow floatWindow;
    /**
     * While true and isVideoModeNext is false, updateLightInfo hides the container instead of
     * updating; a normal update or resetFlags clears it, and hideWindowAndCleanup also stops after
     * hiding the container while it is set.
     */
    public static boolean suppressNextUpdate;
    public static boolean isVideoModeNext;
    /**
     * While true, relayoutWindow skips layout and createWindow starts the content invisible.
     */
    public static boolean isScreenSwitching;
    /**
     * Width of the nav bar view seen by the previous relayoutWindow; a different width triggers a
     * position adjustment.
     */
    public static int lastWidth;
    public static int lastLightCount;
    /**
     * Handler and runnable are created once by scheduleThemeRefresh and reused, so
     * cancelThemeRefresh can remove a pending post by reference.
     */
    public static Handler themeScheduleHandler;
    public static Runnable themeScheduleRunnable;
    public ShadowLayout settingContainer;
    public TimeSyncStub tm;
    public ImageView closeSettingIcon;
    /**
     * Drag rule created lazily by setDraggableEnabled; setWindowLocked dereferences it, so it must
     * exist before any lock change.
     */
    public MovingWindowDraggableRule floatController;
    public boolean themeRefreshPending = false;
    public boolean isShaking = false;
    /**
     * 1 selects the guide layout and its position formula, 2 the nav layout; showGuideWindow and
     * showNavWindow set it before calling showWindow, which reads it.
     */
    public int mWindowMode = 1;
    /**
     * True while a delayed error message is queued, so further errors within those 5 seconds queue
     * nothing more; the queued runnable and a mode 1 showWindow clear it.
     */
    public boolean isErrorPending = false;
    /**
     * Message last shown in the guide window; comparing against it stops the same status from
     * being shown again, and clearing it lets the next message through.
     */
    public String lastErrorMsg = "";
    public boolean isClickEnabled = true;
    /**
     * Mirrored into NavWindowManager and the "key_window_lock" preference by setWindowLocked.
     */
    public boolean isLocked = false;
    /**
     * Routes taps on the window. While locked it only refreshes the lock icons, while an activity
     * of the app is in the foreground it does nothing, and otherwise it opens the main display,
     * gated by ClickThrottle with a 2000 ms window.
     */
    public OnWindowViewClickListener clickListener = new OnWindowViewClickListener<View>() {
        @Override
        public void onClick(EasyWindow<?> baseFloatWindow, View view) {
            // isClickEnabled is false only right after a long press locked the window. This
            // swallows the click that ends that press once, then re-arms.
            if (!NavWindow.this.isClickEnabled) {
                NavWindow.this.isClickEnabled = true;
                return;
            }
            AnalyticsUtil.trackEvent("floating_click");
            // Lock state is read from NavWindowManager, which setWindowLocked keeps in step with
            // isLocked.
            if (NavWindowManager.Companion.getInstance().isLocked()) {
                NavWindow.this.refreshLockIcons("");
            } else if (((AppApplication) AppContext.getContext()).getActivityCount() > 0 && ((AppApplication) AppContext.getContext()).getForegroundCount() > 0) {
                AppLog.logDebug("nav_window", "MainActivity在前台，点击无反应");
            } else {
                AppLog.logDebug("nav_window", "initListener onClick() called with: view = [" + view + "]");
                if (ClickThrottle.allowClickWithin(2000L)) {
                    WindowUtil.openOnDisplay();
                }
            }
        }
    };
    /**
     * Time of the last toast from refreshLockIcons; a toast within 1500 ms of it is dropped.
     */
    public long lastMessageTime = 0L;

    /**
     * Forwarded to the nav bar only while one is inflated; otherwise the data is dropped.
     */
    public static void updateGwInfo(GWInfoResult gwInfoResult) {
        if (navBarView != null) {
            navBarView.updateLvbo(gwInfoResult);
        }
    }

    public static void updateGuideInfo(GuideInfoResult guideInfoResult) {
        if (navBarView != null) {
            navBarView.updateGuideState(guideInfoResult);
        }
    }

    /**
     * Dispatches one light poll result. Errors end in a delayed guide message; a crossing ahead
     * with something to show opens or updates the nav bar; no crossing clears the current crossing
     * and hides the window with the countdown started.
     */
    public static void updateLightInfo(LightInfoResult lightInfoResult) {
        if (windowView != null) {
            // The theme check runs before the status check, so even an error result picks up a
            // theme change.
            if (ThemeUtil.isThemeChanged()) {
                int opacity = UserSettingsManager.getInstance().getSettings().getFloat_win().getOpacity();
                ThemeUtil.applyTheme(windowView, opacity);
            }
        }
        // Unknown status and network error share the error path; only a network error notifies the
        // in-app screen, and only when an activity exists. The unknown status gets the
        // service-error text and the network error the network-error text.
        if (lightInfoResult.status == LightConstant.RET_UNKNOWN || lightInfoResult.status == LightConstant.RET_NETWORK_ERROR) {
            if (lightInfoResult.status == LightConstant.RET_NETWORK_ERROR && ((AppApplication) AppContext.getContext()).getActivityCount() > 0) {
                EventBus.getDefault().post(new MessageNetEvent("net_error"));
            }
            AppLog.logError("--tracer--currentstatus:status == " + lightInfoResult.status);
            getInstance().showErrorStatus(lightInfoResult.status == LightConstant.RET_UNKNOWN ? "服务异常" : "网络异常");
            return;
        }
        // A good result tells an open activity that the network is fine and passes it the current
        // GPS signal state.
        if (((AppApplication) AppContext.getContext()).getActivityCount() > 0) {
            EventBus.getDefault().post(new MessageNetEvent("net_success"));
            MainActivity.sendGpsStatus(GpsLocator.isGpsSignalOk());
        }
        if (CrossTliHelper.hasCrossingAhead(lightInfoResult)) {
            boolean showLane = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane() == 1;
            // With no active phase, lane display off and no alert for the first crossing, the bar
            // has nothing to show: display mode 1 shows the in-service text in the guide panel,
            // any other mode hides the window.
            if (!CrossTliHelper.hasActivePhaseFromInfo(lightInfoResult) && !showLane && !CrossTliHelper.shouldAlert(lightInfoResult.crossTlis[0])) {
                if (UserSettingsManager.getInstance().getSettings().getFloat_win().getDisplayMode() == 1) {
                    getInstance().handleStatusMessage(true, "服务中");
                } else {
                    hideWindow();
                }
                return;
            }
            // A crossing with content stops the service countdown that a previous no-crossing hide
            // may have started.
            ServiceCountdown.Companion.getInstance().cancelCountdown();
            // Mode 1 means the guide panel is up, so it is hidden before the nav bar takes over.
            if (getInstance().getWindowMode() == 1) {
                GuideWindow.getInstance().hide();
            }
            if (lightInfoResult.crossTlis[0] != null && lightInfoResult.crossTlis[0].guidelane != null) {
                LaneIconHelper.getInstance().setLane(lightInfoResult.crossTlis[0].guidelane.length);
            }
            // The first show stores the reserved width under "first". Later updates in expand mode
            // 0 recompute it, and any change rebuilds the window (cancel, release, show) so the
            // new width is laid out from scratch. For example, 320 stored and 360 computed causes
            // a rebuild and stores 360.
            if (!getInstance().isNavBarShowing()) {
                LaneIconHelper.getInstance().currentCross = lightInfoResult.crossTlis[0];
                getInstance().showNavWindow();
                TrafficLightHelper.lastReservedWidth = ViewScaleUtil.computeNavBarReservedWidth("first");
            } else {
                LaneIconHelper.getInstance().currentCross = lightInfoResult.crossTlis[0];
                UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
                if (settings != null && settings.getFloat_win().getExpandMode() == 0) {
                    float reservedWidth = ViewScaleUtil.computeNavBarReservedWidth("second");
                    if (reservedWidth != TrafficLightHelper.lastReservedWidth) {
                        floatWindow.cancel();
                        instance.release();
                        getInstance().showNavWindow();
                        TrafficLightHelper.lastReservedWidth = reservedWidth;
                    }
                }
            }
            // Runs after a show or rebuild so the window is placed against its new content size.
            if (floatWindow != null && instance.floatController != null) {
                instance.floatController.adjustWindowPosition(floatWindow, (ViewGroup) floatWindow.getContentView());
            }
            // A suppressed update only hides the container; the flags stay set until an update
            // goes through or resetFlags runs.
            if (suppressNextUpdate && !isVideoModeNext) {
                setContainerVisible(false);
                return;
            }
            suppressNextUpdate = false;
            isVideoModeNext = false;
            setContainerVisible(true);
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (navBarView != null) {
                navBarView.updateLights(lightInfoResult, false);
            }
            // updateLights may hide the window, which releases the bar.
            if (navBarView != null) {
                navBarView.updateLanes(lightInfoResult);
            }
            // NavWindowManager receives the current content width after the lights and lanes have
            // changed.
            if (floatWindow != null) {
                NavWindowManager.Companion.getInstance().setMode(floatWindow.getContentView().getWidth());
            }
            relayoutWindow();
            return;
        }
        // No crossing ahead: forget the current crossing and hide. Passing true starts the
        // service countdown.
        LaneIconHelper.getInstance().currentCross = null;
        hideWindowAndCleanup(true);
    }

    /**
     * Paints the point view red while diagnostics are on and transparent otherwise; before
     * initView or after release there is no view and nothing changes.
     */
    public static void setDebugMode() {
        AppLog.logDebug("nav_window", "setDebugMode isDebugMode: " + AppLog.diagnosticsEnabled);
        if (pointView == null) {
            return;
        }
        pointView.setBackgroundColor(AppLog.diagnosticsEnabled ? Color.RED : Color.TRANSPARENT);
    }

    /**
     * Same teardown as hideWindowAndCleanup, without starting the service countdown.
     */
    public static void hideWindow() {
        hideWindowAndCleanup(false);
    }

    /**
     * Tears down whichever window is up. startCountdown is true only for the no-crossing case in
     * updateLightInfo.
     */
    public static void hideWindowAndCleanup(boolean startCountdown) {
        if (suppressNextUpdate) {
            setContainerVisible(false);
            return;
        }
        setContainerVisible(true);
        // A nav window is cancelled and released, but first its position is saved if the drag rule
        // recorded a move (x or y above zero).
        if (getInstance().isNavBarShowing() && getInstance().mWindowMode == 2) {
            if (instance.floatController != null && (instance.floatController.getWindowMoveX() > 0 || instance.floatController.getLastDragY() > 0)) {
                instance.floatController.saveWindowPosition(floatWindow);
            }
            clearPendingState();
            floatWindow.cancel();
            getInstance().release();
        }
        // Catches any other showing window unless the guide is up; after the branch above,
        // floatWindow is null, so this branch is skipped.
        if (floatWindow != null && getInstance().isWindowShowing() && !getInstance().isGuideShowing()) {
            floatWindow.cancel();
            getInstance().release();
        }
        if (startCountdown) {
            ServiceCountdown.Companion.getInstance().startCountdown();
        }
    }

    /**
     * visible is unboxed, so it must not be null. True shows the nav container and hides the
     * hide-entry icon, false does the reverse.
     */
    public static void setContainerVisible(Boolean visible) {
        if (visible.booleanValue()) {
            if (navContainer != null) {
                navContainer.setVisibility(View.VISIBLE);
            }
            if (hideEnterIcon != null) {
                hideEnterIcon.setVisibility(View.GONE);
                return;
            }
            return;
        }
        if (navContainer != null) {
            navContainer.setVisibility(View.GONE);
        }
        if (hideEnterIcon != null) {
            hideEnterIcon.setVisibility(View.VISIBLE);
        }
    }

    public static void clearPendingState() {
    }

    /**
     * Failures from the window are logged and swallowed, so callers go on with the old size.
     */
    public static void setWindowSize(int width, int height) {
        try {
            if (floatWindow != null) {
                floatWindow.setWindowSize(width, height);
            }
        } catch (Exception e) {
            AppLog.logError("nav_window", "setWindowSize() error = [" + e.getMessage() + "]");
        }
    }

    public static View getWindowView() {
        return windowView;
    }

    /**
     * Only removes the pending post; the handler and runnable are kept for the next schedule.
     */
    public static void cancelThemeRefresh() {
        if (themeScheduleHandler == null || themeScheduleRunnable == null) {
            return;
        }
        themeScheduleHandler.removeCallbacks(themeScheduleRunnable);
    }

    /**
     * Resizes the window to its content. The measure uses UNSPECIFIED specs so rootLayout reports
     * its natural size. In mode 2 the window width becomes that measured width with wrap-content
     * height, and the window is repositioned when the nav bar's laid-out width differs from
     * lastWidth: with 300 stored and 340 read it adjusts and stores 340.
     */
    public static void relayoutWindow() {
        if (floatWindow == null) {
            return;
        }
        if (isScreenSwitching) {
            AppLog.logDebug("nav_window", "requestLayout: 屏幕切换中，跳过布局");
            return;
        }
        if (GuideWindow.getInstance().isShowing()) {
            rootLayout = GuideWindow.getInstance().getRoot();
        }
        // rootLayout is null after release; the catch logs any such failure instead of throwing to
        // the poll path.
        try {
            rootLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (getInstance().mWindowMode == 2) {
                int width = floatWindow.getContentView().findViewById(R.id.ll_nav_bar).getWidth();
                // A measured width of 0 leaves the current window size in place.
                if (rootLayout.getMeasuredWidth() > 0) {
                    setWindowSize(rootLayout.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (width != lastWidth && floatWindow != null && instance.floatController != null) {
                    instance.floatController.adjustWindowPosition(floatWindow, (ViewGroup) floatWindow.getContentView());
                }
                lastWidth = width;
            }
        } catch (Exception e) {
            AppLog.logError("nav_window", "updateWindowAfterContentChange error: " + e.getMessage());
        }
    }

    /**
     * Same repositioning as in updateLightInfo, guarded for a missing window or drag rule.
     */
    public static void updateWindowPosition() {
        if (floatWindow != null && instance.floatController != null) {
            instance.floatController.adjustWindowPosition(floatWindow, (ViewGroup) floatWindow.getContentView());
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static NavWindow getInstance() {
        if (instance == null) {
            instance = new NavWindow();
        }
        return instance;
    }

    /**
     * The two layout flags let the window be placed over screen decorations and beyond the screen
     * edges, and FLAG_NOT_FOCUSABLE leaves key input with whatever is behind it.
     */
    public static int getWindowFlags() {
        return WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Called on long press; the lock state is toggled. Only a press that ends locked still delivers
     * its click (unlocked, the drag rule consumes the release), so only then is that click ignored.
     */
    private void onLockToggleRequested() {
        // Passing false toggles isLocked rather than restoring it from preferences.
        setWindowLocked(false);
        this.isClickEnabled = !this.isLocked;
    }

    /**
     * Posted 400 ms after a successful show so the drag rule attaches to a window that is already
     * shown.
     */
    private void enableDraggable() {
        setDraggableEnabled(true);
    }

    /**
     * Posted 1000 ms after createWindow. It makes the content visible (guide content starts
     * invisible) and places the window; it returns early if the window was released in the
     * meantime.
     */
    private void showWindowView() {
        if (floatWindow == null || floatWindow.getRootLayout() == null) {
            return;
        }
        floatWindow.getContentView().setVisibility(View.VISIBLE);
        this.floatController.adjustWindowPosition(floatWindow, floatWindow.getRootLayout());
    }

    /**
     * Reapplies the theme with the opacity from settings; any failure is logged and the window
     * keeps its current look.
     */
    public void refreshTheme() {
        if (windowView == null) {
            return;
        }
        try {
            int opacity = UserSettingsManager.getInstance().getSettings().getFloat_win().getOpacity();
            ThemeUtil.applyTheme(windowView, opacity);
            if (this.themeRefreshPending && this.tm != null) {
                throw null;
            }
            AppLog.logDebug("nav_window", "refreshThemeForNezaBroadcast: 已应用哪吒广播主题");
        } catch (Exception e) {
            AppLog.logError("nav_window", "refreshThemeForNezaBroadcast error: " + e.getMessage());
        }
    }

    /**
     * Cancels the window, resets the nav bar and nulls every view reference, so the static update
     * methods become no-ops until initView runs again. Clearing lastErrorMsg lets the next status
     * message show even if it repeats. floatController and isLocked are kept.
     */
    public final void release() {
        if (floatWindow != null) {
            floatWindow.cancel();
            floatWindow = null;
        }
        if (navBarView != null) {
            navBarView.reset();
            navBarView = null;
        }
        if (this.tm != null) {
        }
        windowView = null;
        rootLayout = null;
        navContainer = null;
        loadingLayout = null;
        hideEnterIcon = null;
        this.closeSettingIcon = null;
        this.settingContainer = null;
        pointView = null;
        this.lastErrorMsg = "";
    }

    public void resetRetryCount() {
        lastLightCount = 0;
    }

    /**
     * Clears the theme-pending flag and both suppression flags, so the next updateLightInfo
     * updates normally.
     */
    public final void resetFlags() {
        this.themeRefreshPending = false;
        suppressNextUpdate = false;
        isVideoModeNext = false;
    }

    /**
     * Works only in automatic theme mode with a view present and no broadcast theme received. It
     * removes any pending post, then posts the runnable on the main looper for the delay to the
     * next theme boundary. The log shows whole minutes: 5,400,000 ms is logged as 90.
     */
    public void scheduleThemeRefresh() {
        if (!ThemeUtil.isThemeModeAuto()) {
            return;
        }
        if (windowView == null) {
            return;
        }
        if (ThemeUtil.isNezaThemeReceived()) {
            AppLog.logDebug("nav_window", "scheduleThemeAutoRefresh: 使用哪吒广播策略，跳过定时器");
            return;
        }
        cancelThemeRefresh();
        if (themeScheduleHandler == null) {
            themeScheduleHandler = new Handler(Looper.getMainLooper());
        }
        if (themeScheduleRunnable == null) {
            themeScheduleRunnable = new Runnable() {
                @Override
                public void run() {
                    // Re-checked when the post runs because the mode, view or window may have
                    // changed during the delay; returning here ends the self-rescheduling chain.
                    if (!ThemeUtil.isThemeModeAuto() || NavWindow.getWindowView() == null || !NavWindow.this.isWindowShowing()) {
                        return;
                    }
                    int opacity = UserSettingsManager.getInstance().getSettings().getFloat_win().getOpacity();
                    ThemeUtil.applyTheme(NavWindow.getWindowView(), opacity);
                    AppLog.logDebug("nav_window", "themeAutoRefresh: 到达时间边界，已切换主题");
                    // Rescheduling from inside the run keeps one post per boundary for as long as
                    // the window stays up.
                    NavWindow.this.scheduleThemeRefresh();
                }
            };
        }
        long delayMsUntilNextBoundary = ThemeUtil.getDelayMsUntilNextBoundary();
        themeScheduleHandler.postDelayed(themeScheduleRunnable, delayMsUntilNextBoundary);
        AppLog.logDebug("nav_window", "scheduleThemeAutoRefresh: 已预约 " + (delayMsUntilNextBoundary / 60000) + " 分钟后切换主题");
    }

    /**
     * Does nothing without a window. It creates the drag rule once, with the long-press lock
     * toggle, and restores the saved lock onto it on every call. false detaches the rule, so the
     * window stops moving.
     */
    public void setDraggableEnabled(boolean enabled) {
        AppLog.logDebug("nav_window", "setDraggableEnable: " + enabled);
        if (floatWindow == null) {
            return;
        }
        if (this.floatController == null) {
            this.floatController = new MovingWindowDraggableRule();
            this.floatController.setDragListener(new MovingWindowDraggableRule.DragListener() {
            });
            this.floatController.setLongPressListener(() -> onLockToggleRequested());
        }
        instance.setWindowLocked(true);
        floatWindow.setWindowDraggableRule(enabled ? this.floatController : null);
        floatWindow.addWindowFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Read by relayoutWindow and createWindow.
     */
    public void setScreenSwitching(boolean switching) {
        isScreenSwitching = switching;
    }

    /**
     * Walks up from the nav bar turning off child and padding clipping on each ancestor, so the
     * shake translation is not cut off at a parent's edge. The walk stops at the first parent
     * whose own parent is not a ViewGroup.
     */
    public final void disableParentClipping() {
        if (navBarView == null) {
            return;
        }
        try {
            ViewParent parent = navBarView.getParent();
            while (parent != null) {
                ((ViewGroup) parent).setClipChildren(false);
                ((ViewGroup) parent).setClipToPadding(false);
                if (parent.getParent() instanceof ViewGroup) {
                    parent = parent.getParent();
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            AppLog.logError("nav_window", "设置抖动动画容器失败: " + e.getMessage());
        }
    }

    /**
     * Ignored while a shake is running or for a null view. When screen_num is not 0 it opens the
     * main activity instead, gated by ClickThrottle with a 2000 ms window.
     */
    public void shakeView(final View view) {
        if (this.isShaking || view == null) {
            return;
        }
        if (SpHelper.getInt("display", "screen_num", 0) != 0) {
            if (ClickThrottle.allowClickWithin(2000L)) {
                WindowUtil.openMainActivity();
            }
            return;
        }
        this.isShaking = true;
        AppLog.logDebug("nav_window", "开始抖动导航条");
        // Four sequential 100 ms swings of 0 to ±20 to 0 pixels on translationX, 400 ms in all,
        // alternating left and right.
        ObjectAnimator swingLeft = ObjectAnimator.ofFloat(view, "translationX", 0.0f, -20.0f, 0.0f);
        swingLeft.setDuration(100L);
        ObjectAnimator swingRight = ObjectAnimator.ofFloat(view, "translationX", 0.0f, 20.0f, 0.0f);
        swingRight.setDuration(100L);
        ObjectAnimator swingLeftAgain = ObjectAnimator.ofFloat(view, "translationX", 0.0f, -20.0f, 0.0f);
        swingLeftAgain.setDuration(100L);
        ObjectAnimator swingRightAgain = ObjectAnimator.ofFloat(view, "translationX", 0.0f, 20.0f, 0.0f);
        swingRightAgain.setDuration(100L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(swingLeft, swingRight, swingLeftAgain, swingRightAgain);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            // Cancel and end both clear isShaking so a later shake can start.
            @Override
            public void onAnimationCancel(Animator animator) {
                NavWindow.this.isShaking = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                NavWindow.this.isShaking = false;
                AppLog.logDebug("nav_window", "抖动动画结束");
            }
        });
        animatorSet.start();
    }

    /**
     * A null nav bar is caught by the guard in shakeView.
     */
    public void shakeDefaultNavBar() {
        shakeView(navBarView);
    }

    /**
     * The mode must be 2 before showWindow reads it; in mode 2 the state argument is not used for
     * position or content.
     */
    public boolean showNavWindow() {
        this.mWindowMode = 2;
        return showWindow(GuideWindow.GuideState.FIRST_AUTHORIZATION);
    }

    /**
     * Returns true once the window was created and shown, false after any failure.
     */
    public boolean showWindow(GuideWindow.GuideState guideState) {
        AppLog.logDebug("nav_window", "showNavWindow() called");
        try {
            ViewScaleUtil.readScale(AppContext.getContext());
        } catch (Exception e) {
            AppLog.logError("nav_window", "loadScale() 失败，使用默认值: " + e.getMessage());
        }
        boolean shown = false;
        try {
            // A window that is already showing is cancelled first so it can be shown again with
            // new content and position.
            floatWindow = NavWindowManager.Companion.getInstance().requireWindow();
            if (floatWindow != null && floatWindow.isShowing()) {
                floatWindow.cancel();
            }
            float curScale = ViewScaleUtil.getCurrentScale(AppContext.getContext());
            int savedCenterX = SpHelper.getInt("window", "nav_window_center_x", -1);
            int savedX = SpHelper.getInt("window", "nav_window_x", -1);
            int y = SpHelper.getInt("window", "nav_window_y", -1);
            UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
            int x;
            if (this.mWindowMode == 1) {
                SpHelper.getInt("window", "nav_window_guid_width", -1);
                this.isErrorPending = false;
                // Guide x centres the panel on the saved centre: 135 dp wide for the in-service
                // state, 270 dp otherwise, scaled. With centre 540, 270 dp = 810 px and scale 1, x
                // = 540 − 405 = 135.
                x = savedCenterX - (int) ((guideState == GuideWindow.GuideState.APP_IN_SERVICES ? ScreenUtil.dpToPx(135.0f) : ScreenUtil.dpToPx(270.0f)) * curScale) / 2;
                AppLog.logDebug("nav_window", "guide使用默认悬浮窗位置: x = " + x + ", savedCenterX = " + savedCenterX + ",width = " + ((ScreenUtil.dpToPx(270.0f) * curScale) / 2.0f));
            } else if (settings == null || settings.getFloat_win().getExpandMode() != 1) {
                // Collapsed nav mode centres the reserved bar width on the saved centre, then
                // moves 15 dp further left.
                x = ((int) (savedCenterX - ((ViewScaleUtil.computeNavBarReservedWidth("showposition") * curScale) / 2.0f))) - ScreenUtil.dpToPx(15.0f);
                AppLog.logDebug("nav_window", "使用悬浮窗位置: cx = " + savedCenterX + "-width:" + ((ViewScaleUtil.computeNavBarReservedWidth("showposition") * curScale) / 2.0f));
            } else {
                // Expand mode 1 uses the saved left edge directly.
                x = savedX;
            }
            // If the saved x or y is missing (-1), the window is centred for a 270 dp width and y
            // is half the screen height minus 50 dp, scaled. On a 1080-px-wide screen with 810 px
            // it gets x = 135, and the screen centre is stored as the new saved centre.
            if (savedX == -1 || y == -1) {
                x = (int) ((ScreenUtil.getDefaultScreenWidth() / 2) - ((ScreenUtil.dpToPx(270.0f) * curScale) / 2.0f));
                y = (int) ((ScreenUtil.getDefaultScreenHeight() / 2) - (ScreenUtil.dpToPx(50.0f) * curScale));
                SpHelper.putInt("window", "nav_window_center_x", ScreenUtil.getDefaultScreenWidth() / 2);
                AppLog.logDebug("nav_window", "使用默认悬浮窗位置: x = " + x + ", y = " + y);
            }
            ScreenUtil.getDefaultScreenWidth();
            ScreenUtil.getDefaultScreenHeight();
            showWithFallback(x, y, guideState);
            shown = true;
            ThreadUtils.getMainHandler().postDelayed(() -> enableDraggable(), 400L);
        } catch (Exception e2) {
            AppLog.logError("nav_window", "showNavWindow() called with: e = " + e2.getMessage());
            try {
                if (floatWindow != null) {
                    floatWindow.cancel();
                    floatWindow = null;
                }
            } catch (Exception e3) {
                AppLog.logError("nav_window", "清理资源失败: " + e3.getMessage());
            }
        }
        AppLog.logDebug("nav_window", "showNavWindow() called with: result = [" + shown + "]");
        return shown;
    }

    /**
     * Nothing is shown while light polling is paused.
     */
    public void showErrorStatus(String reason) {
        if (TrafficLightHelper.pollPaused) {
            return;
        }
        handleStatusMessage(false, reason);
    }

    /**
     * Hides the current window first. Errors set the guide state to error and queue at most one
     * message, shown 5 s later. In-service messages show the guide panel only when display mode is
     * not 0, and nothing happens without settings or when logged out.
     */
    public void handleStatusMessage(boolean inService, final String message) {
        hideWindow();
        UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
        if (settings == null) {
            return;
        }
        if (!AppContext.isLoggedIn()) {
            return;
        }
        if (!inService) {
            GuideWindow.getInstance().setState(GuideWindow.GuideState.APP_ERROR);
            if (this.isErrorPending) {
                return;
            }
            GuideWindow.getInstance().cancelAutoHide();
            this.isErrorPending = true;
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GuideWindow.GuideState guideState = GuideWindow.getInstance().getState();
                    NavWindow.this.isErrorPending = false;
                    if (guideState == GuideWindow.GuideState.APP_IN_SERVICES) {
                        return;
                    }
                    if (!AppContext.isLoggedIn()) {
                        return;
                    }
                    // The weak-signal message is dropped while the GPS still has a signal.
                    if (message.equals("定位信号弱") && GpsLocator.isGpsSignalOk()) {
                        return;
                    }
                    if (TrafficLightHelper.pollPaused) {
                        return;
                    }
                    AppLog.logError("--tracer--currentstatus:" + guideState.toString() + " lastmsg:" + NavWindow.this.lastErrorMsg + " msg:" + message);
                    // If the window is showing, the message appears only when the state is still
                    // error and the text differs from the last one; if no window is showing, it
                    // always appears.
                    if ((guideState != GuideWindow.GuideState.APP_ERROR || NavWindow.this.lastErrorMsg.equals(message)) && NavWindow.getInstance().isWindowShowing()) {
                        return;
                    }
                    NavWindow.this.showGuideWindow(GuideWindow.getInstance().getState());
                    GuideWindow.getInstance().showStatus(false, message);
                    NavWindow.this.lastErrorMsg = message;
                }
            }, 5000L);
            return;
        }
        // Offline turns the in-service message into the network error path.
        if (!NetworkUtil.isOnline()) {
            showErrorStatus("网络异常");
            return;
        }
        if (settings.getFloat_win().getDisplayMode() != 0) {
            // The in-service text is shown when it is new and the state is not already in-service,
            // or whenever no window is showing.
            if ((!this.lastErrorMsg.equals(message) && GuideWindow.getInstance().getState() != GuideWindow.GuideState.APP_IN_SERVICES) || !getInstance().isWindowShowing()) {
                GuideWindow.getInstance().setState(GuideWindow.GuideState.APP_IN_SERVICES);
                showGuideWindow(GuideWindow.getInstance().getState());
                GuideWindow.getInstance().showStatus(true, message);
                this.lastErrorMsg = message;
                AppLog.logError("--tracer-", "services--lasterrmsg-:" + this.lastErrorMsg);
            }
            return;
        }
        // Display mode 0 shows no panel for in-service. An error window is cancelled and the error
        // state kept; any other state becomes in-service.
        if (GuideWindow.getInstance().getState() == GuideWindow.GuideState.APP_ERROR && floatWindow != null) {
            floatWindow.cancel();
        }
        if (GuideWindow.getInstance().getState() != GuideWindow.GuideState.APP_ERROR) {
            GuideWindow.getInstance().setState(GuideWindow.GuideState.APP_IN_SERVICES);
        }
    }

    /**
     * Sets mode 1 before showWindow reads it. A not-running state starts the tracking countdown,
     * and a running or first-authorization state clears lastErrorMsg so the next error message is
     * not taken as a repeat.
     */
    public boolean showGuideWindow(GuideWindow.GuideState guideState) {
        this.mWindowMode = 1;
        if (guideState == GuideWindow.GuideState.APP_NOT_RUNNING) {
            DataTrackingManager.companion.getInstance().startCountdown();
        }
        if (guideState == GuideWindow.GuideState.APP_RUNNING || guideState == GuideWindow.GuideState.FIRST_AUTHORIZATION) {
            this.lastErrorMsg = "";
        }
        GuideWindow.getInstance().setState(guideState);
        return showWindow(guideState);
    }

    /**
     * Refreshes the lock icon in whichever view is up. An empty message gives no toast, and toasts
     * are limited to one per 1500 ms: after one at 1000 ms, a call at 2400 ms is dropped and one
     * at 2600 ms shows.
     */
    public void refreshLockIcons(String message) {
        if (isNavBarShowing()) {
            navBarView.refreshLockIcon();
        }
        if (GuideWindow.getInstance().isShowing()) {
            GuideWindow.getInstance().refreshLockIcon();
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - this.lastMessageTime <= 1500) {
            return;
        }
        this.lastMessageTime = now;
        ToastUtil.showToast(message);
    }

    /**
     * Tries the full-screen flags first and retries with no extra flags; a failure on the retry
     * goes up to showWindow's catch.
     */
    public final void showWithFallback(int x, int y, GuideWindow.GuideState guideState) {
        try {
            createWindow(getWindowFlags(), x, y, guideState);
            AppLog.logDebug("nav_window", "showNavWithProgressiveFlags 使用可视全幕方案 显示成功");
        } catch (Exception e) {
            createWindow(0, x, y, guideState);
            AppLog.logDebug("nav_window", "showNavWithProgressiveFlags 使用可视全屏方案 失败 " + e + " 降级显示");
        }
    }

    /**
     * true restores the lock from preferences, false toggles it and refreshes the icons. Both push
     * the state to NavWindowManager, the drag rule and preferences, and log an analytics event.
     * floatController must not be null.
     */
    public void setWindowLocked(boolean restore) {
        if (restore) {
            this.isLocked = SpHelper.getBoolean("window", "key_window_lock", false);
            NavWindowManager.Companion.getInstance().setLocked(this.isLocked);
        } else {
            this.isLocked = !this.isLocked;
            NavWindowManager.Companion.getInstance().setLocked(this.isLocked);
            refreshLockIcons("");
        }
        this.floatController.setDragLocked(this.isLocked);
        SpHelper.putBoolean("window", "key_window_lock", this.isLocked);
        HashMap hashMap = new HashMap();
        hashMap.put("isLock", this.isLocked ? "锁定" : "解锁");
        AnalyticsUtil.trackEventWithParams("floating_lock", hashMap);
    }

    /**
     * Mode picks the layout. Mode 2 binds the nav views, and bindSettingClick needs initView to
     * have set settingContainer first. Mode 1 hands the window to GuideWindow and keeps the
     * content invisible until showWindowView runs 1000 ms later. That post also undoes the
     * invisibility set during a screen switch.
     */
    public final void createWindow(int flags, int x, int y, GuideWindow.GuideState guideState) {
        if (flags != 0) {
            floatWindow.addWindowFlags(flags);
        }
        int screenNum = SpHelper.getInt("display", "screen_num", 0);
        AppLog.logError("screenHelper", "show-screen:" + screenNum);
        floatWindow.setContentView(this.mWindowMode == 1 ? R.layout.view_window_guide : R.layout.view_window_nav).setScreenNum(screenNum).setWindowLocation(Gravity.TOP | Gravity.START, x, y).setWindowSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).setBackgroundDimAmount(0.0f).setOnClickListener(this.clickListener).setOutsideTouchable(true);
        if (this.mWindowMode == 2) {
            initView(floatWindow.getContentView());
            bindSettingClick(floatWindow);
        } else {
            GuideWindow.getInstance().show(guideState, floatWindow);
            floatWindow.getContentView().setVisibility(View.INVISIBLE);
        }
        ThreadUtils.getMainHandler().postDelayed(() -> showWindowView(), 1000L);
        if (isScreenSwitching) {
            floatWindow.getContentView().setVisibility(View.INVISIBLE);
        }
        try {
            AppLog.logError("--tracer---", "更新0");
            // The first successful nav show sets the shown-tracking flag to 1; a failed nav show
            // hides the window and sets the flag back to 0.
            floatWindow.delayShow(100L);
            if (this.mWindowMode == 2 && DataTrackingManager.companion.getInstance().getTrackingBean().getData_has_app_showed() != 1) {
                DataTrackingManager.companion.getInstance().getTrackingBean().setData_has_app_showed(1);
            }
        } catch (Exception e) {
            if (this.mWindowMode == 2) {
                hideWindow();
                if (DataTrackingManager.companion.getInstance().getTrackingBean().getData_has_app_showed() != 0) {
                    DataTrackingManager.companion.getInstance().getTrackingBean().setData_has_app_showed(0);
                }
            }
        }
    }

    /**
     * Stops polling and clears the light data before releasing the window, so no poll result
     * arrives to reopen it. It then clears the flags and the service countdown.
     */
    public void reset() {
        TrafficLightHelper.cancelPoll();
        TrafficLightHelper.setLightInfo(null);
        release();
        resetFlags();
        this.lastErrorMsg = "";
        ServiceCountdown.Companion.getInstance().cancelCountdown();
    }

    /**
     * Estimates the bar's character count. A digits-only countdown adds its length and any other
     * text counts as 4; the distance digits are added when distance display is on and dist is
     * above 0. Countdowns "12" and "5" with dist 150 give 2 + 1 + 3 = 6.
     */
    public int measureTextLength(CrossTli crossTli) {
        int length = 0;
        if (crossTli.phases != null) {
            for (LightPhase lightPhase : crossTli.phases) {
                String countdownText = TrafficLightHelper.getCountdownText(lightPhase, System.currentTimeMillis());
                if (TextUtils.isDigitsOnly(countdownText)) {
                    length += countdownText.length();
                } else {
                    length += 4;
                }
            }
        }
        boolean showDistance = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_distance() == 1;
        if (showDistance && crossTli.dist > 0) {
            length += String.valueOf(crossTli.dist).length();
        }
        return length;
    }

    public NavBarView getNavBarView() {
        return navBarView;
    }

    public int getWindowMode() {
        return this.mWindowMode;
    }

    /**
     * Setting a listener makes the container take its own taps, which are only logged.
     */
    public final void bindSettingClick(EasyWindow<?> window) {
        this.settingContainer.setOnClickListener(view -> AppLog.logDebug("nav_window", "Setting container clicked, event consumed"));
    }

    /**
     * Caches the nav layout's views into the static fields, turns off parent clipping, applies the
     * theme, starts automatic theme switching and sets the debug marker. A null view leaves
     * windowView null and stops there.
     */
    public final void initView(View view) {
        AppLog.logDebug("NavWindow", "initView: " + view);
        windowView = view;
        if (windowView == null) {
            AppLog.logError("nav_window", "initView: view is null");
            return;
        }
        rootLayout = (ViewGroup) view.findViewById(R.id.ll_root);
        navContainer = (ViewGroup) view.findViewById(R.id.rl_nav_container);
        navBarView = (NavBarView) view.findViewById(R.id.nav_bar_view);
        disableParentClipping();
        loadingLayout = (ViewGroup) view.findViewById(R.id.ll_nav_loading);
        hideEnterIcon = (ImageView) view.findViewById(R.id.iv_hide_enter);
        this.settingContainer = (ShadowLayout) view.findViewById(R.id.sl_setting_container);
        this.closeSettingIcon = (ImageView) view.findViewById(R.id.iv_close_setting);
        pointView = view.findViewById(R.id.view_point);
        int opacity = UserSettingsManager.getInstance().getSettings().getFloat_win().getOpacity();
        ThemeUtil.applyTheme(windowView, opacity);
        scheduleThemeRefresh();
        setDebugMode();
    }

    public boolean isGuideShowing() {
        return GuideWindow.getInstance().isShowing();
    }

    /**
     * Needs a showing window and a visible, inflated nav bar; a guide window alone gives false.
     */
    public boolean isNavBarShowing() {
        return floatWindow != null && floatWindow.isShowing() && navBarView != null && navBarView.getVisibility() == View.VISIBLE;
    }

    public boolean isScreenSwitching() {
        return isScreenSwitching;
    }

    /**
     * True only while a nav layout is inflated and its hide-entry icon is visible.
     */
    public boolean isHideIconShowing() {
        return navBarView != null && hideEnterIcon != null && hideEnterIcon.getVisibility() == View.VISIBLE;
    }

    public boolean isWindowShowing() {
        return floatWindow != null && floatWindow.isShowing();
    }

    /**
     * Reapplies the stored view sizes to the nav bar's root; does nothing while no bar is
     * inflated.
     */
    public void updateRootLayout() {
        if (navBarView == null) {
            return;
        }
        ViewScaleUtil.applyTaggedViewSize((ViewGroup) navBarView.findViewById(R.id.rl_root));
    }

    /**
     * Returns false without change for a scale of 0 or less or an empty size cache. Otherwise it
     * passes the scale to NavWindowManager, scales the nav bar tree and resizes the window,
     * returning true.
     */
    public boolean rescaleNavBar() {
        float curScale = ViewScaleUtil.getCurrentScale(AppContext.getContext());
        if (curScale <= 0.0f) {
            AppLog.logWarn("nav_window", "rescaleNavBar: 缩放值 <= 0，跳过缩放逻辑，curScale = " + curScale);
            return false;
        }
        if (ViewScaleUtil.getViewSizeCache().isEmpty()) {
            return false;
        }
        NavWindowManager.Companion.getInstance().setDensity(curScale);
        ViewScaleUtil.applyScaleToTree(navBarView, curScale, false);
        relayoutWindow();
        return true;
    }
}
