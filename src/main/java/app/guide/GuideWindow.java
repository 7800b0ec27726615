/*
 * Runs a floating guide overlay inside an EasyWindow host. show() binds views from the host's
 * content view into static fields, sets the title and second row by GuideState, and starts
 * main-thread timers whose callbacks end in hide(). applyScale resizes text, margins, sizes and
 * paddings by the current scale, keeping unscaled values in a GuideViewInfo so repeated passes do
 * not compound. After each show, a version lookup and then a VIP lookup may replace the second-row
 * text. hide() cancels timers, cancels the host and drops view references; timers and state live
 * on the instance, views are static, and the timer callbacks reach the window through getInstance.
 */
package app.guide;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.bean.VipData;

import com.hjq.window.EasyWindow;
import app.light.LightController;
import app.util.AppContext;
import app.util.AppUpdateChecker;
import app.util.AppLog;
import app.util.NetworkUtil;
import app.util.PulseAnimator;
import app.util.SpHelper;
import app.util.VipManager;
import app.util.ViewScaleUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 引导窗口管理器
 * 负责显示和隐藏引导窗口
 */
public class GuideWindow {

    /**
     * Created on the first getInstance call and then reused; scheduleAutoHide's callback and
     * show() both reach the window through getInstance rather than through this.
     */
    public static GuideWindow instance;

    public static GuideWindow getInstance() {
        if (instance == null) {
            instance = new GuideWindow();
        }
        return instance;
    }

    /**
     * 引导窗口状态
     */
    public enum GuideState {
        /**
         * show() branches on these: APP_ERROR replays the saved error text, FIRST_AUTHORIZATION
         * runs the countdown, APP_IN_SERVICES shows the in-service status, and the other two take
         * the tip-hide path.
         */
        FIRST_AUTHORIZATION,   // 首次授权
        APP_RUNNING,          // 应用运行中
        APP_NOT_RUNNING,      // 应用未运行
        APP_ERROR,            // 应用异常
        APP_IN_SERVICES       // 应用前台服务中
    }

    /**
     * The view fields below are static, so every instance shares them; initView sets all eight,
     * but releaseViews nulls only guideView, guideRoot, titleView and countdownView, so the others
     * keep pointing at the old views until the next initView.
     */
    public static View guideView; //引导窗口根view

    public static ViewGroup guideRoot; // 引导窗口根布局
    public static ViewGroup root;
    public static ViewGroup guideContainer;
    public static TextView tipView; // 引导文字提示
    public static ImageView errorIcon;

    public static TextView titleView; // 标题文字
    public static TextView countdownView; // 倒计时/下一行小字
    public ImageView lockIcon; // 锁定图标
    /**
     * Not looked up by initView; it is assigned only in applyScale's posted task or through
     * setGuideIcon, so showStatus skips the pulse while this is still null.
     */
    public ImageView guideIcon; // 引导图标
    public GuideState state = GuideState.FIRST_AUTHORIZATION; // 引导状态
    public EasyWindow<?> host; // 宿主窗口
    /**
     * Each handler is paired with one Runnable field below; the matching cancel method removes
     * that Runnable and nulls the field.
     */
    public final Handler countdownHandler = new Handler(Looper.getMainLooper());
    public final Handler hideHandler = new Handler(Looper.getMainLooper());
    public final Handler autoHideHandler = new Handler(Looper.getMainLooper());
    public Runnable hideTask; // 隐藏任务
    public Runnable countdownTask; // 倒计时任务
    public Runnable autoHideTask; // 自动隐藏任务
    /**
     * startCountdown sets this to 30 for FIRST_AUTHORIZATION and 10 otherwise; reset restores 10.
     */
    public int countdownSeconds = 10; // 倒计时秒数

    public boolean scaleApplied = false; // 是否已经应用过缩放
    /**
     * Created on the first applyScale pass; it holds the first-seen unscaled sizes, and a stored 0
     * means "not captured yet".
     */
    public GuideViewInfo config = null;
    public boolean shown = false; // 跟踪引导窗口是否显示
    /**
     * Last result handed to fetchVersion's callback, reused by showStatus's delayed tip refresh;
     * it can be null.
     */
    public AppVersionData appVersion = null;
    /**
     * Saved by showStatus on an error status and replayed when show() is called with APP_ERROR.
     */
    public String lastErrorText = "";

    /**
     * All four conditions must hold; after releaseViews guideRoot is null, so this returns false
     * even if the host still reports itself as showing.
     */
    public boolean isShowing() {
        return host != null && host.isShowing() && guideRoot != null && guideRoot.getVisibility() == View.VISIBLE;
    }

    public void applyScale() {
        if (guideView == null || guideRoot == null) {
            return;
        }
        // The whole pass is posted to guideRoot's queue, so it runs on the main thread after the
        // current message, not inside show().
        guideRoot.post(new Runnable() {
            @Override
            public void run() {
                float scale = ViewScaleUtil.getCurrentScale(AppContext.getContext());
                if (config == null) {
                    config = new GuideViewInfo();
                }
                AppLog.logError("guide_window", "-----scale---" + scale);
                // A non-positive scale aborts the pass before the icon pulse or any resizing.
                if (scale <= 0) {
                    return;
                }
                if (scale <= 0) {
                    AppLog.logWarn("guide_window", "applyScale: 缩放值 <= 0，跳过缩放逻辑，curScale = " + scale);
                    return;
                }
                // hide() may have released the views between the post and this run, so the statics
                // are checked again here.
                if (getGuideView() == null || getGuideRoot() == null) {
                    return;
                }

                // The guide icon is first bound here; the pulse starts even when the resizing
                // below is skipped.
                guideIcon = getGuideRoot().findViewById(R.id.iv_guide_icon);
                guideIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        PulseAnimator.Companion.getInstance().startPulse(getGuideIcon(GuideWindow.this));
                    }
                });
                // Resizing is skipped when the size cache is empty or the scale is exactly 1.0,
                // leaving the layout's own sizes in place.
                if (ViewScaleUtil.getViewSizeCache().isEmpty() || scale == 1.0f) {
                    return;
                }
                NavWindowManager.Companion.getInstance().setDensity(scale);
                try {
                    // Each block captures the unscaled value on its first pass and later scales
                    // from that copy. Example: a 30 px title at scale 1.5 becomes 45 px, and a
                    // later pass at 1.5 reads 30 from config again, so it stays 45 instead of
                    // growing to 67.5.
                    if (getTitleView() != null) {
                        if (config.getTvGuideTitleTextSize() == 0) {
                            config.setTvGuideTitleTextSize(getTitleView().getTextSize());
                        }
                        float titleTextSize = config.getTvGuideTitleTextSize();

                        // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX
                        // to keep the units the same.
                        getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * scale);
                    }
                    if (getTipView() != null) {
                        if (config.getTvGuideAlwaysShowTip() == 0) {
                            config.setTvGuideAlwaysShowTip(getTipView().getTextSize());
                        }
                        float originalAlwaysShowTipTextSize = config.getTvGuideAlwaysShowTip();

                        getTipView().setTextSize(TypedValue.COMPLEX_UNIT_PX, originalAlwaysShowTipTextSize * scale);
                        if (getTipView().getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getTipView().getLayoutParams();
                            int originalAlwaysShowTipMarLeft = params.leftMargin;
                            int originalAlwaysShowTipMarRight = params.rightMargin;
                            if (config.getTvGuideAlwaysShowTipMarLeft() == 0) {
                                config.setTvGuideAlwaysShowTipMarLeft(originalAlwaysShowTipMarLeft);
                            }
                            if (config.getTvGuideAlwaysShowTipMarRight() == 0) {
                                config.setTvGuideAlwaysShowTipMarRight(originalAlwaysShowTipMarRight);
                            }
                            // The int cast truncates: a 15 px margin at scale 1.3 gives 19.5,
                            // stored as 19.
                            params.leftMargin = (int) (config.getTvGuideAlwaysShowTipMarLeft() * scale);
                            params.rightMargin = (int) (config.getTvGuideAlwaysShowTipMarRight() * scale);
                            getTipView().setLayoutParams(params);
                        }
                    }

                    if (getCountdownView() != null) {
                        if (config.getTvGuideCountdownTextSize() == 0) {
                            config.setTvGuideCountdownTextSize(getCountdownView().getTextSize());
                        }
                        float originalCountdownTextSize = config.getTvGuideCountdownTextSize();

                        getCountdownView().setTextSize(TypedValue.COMPLEX_UNIT_PX, originalCountdownTextSize * scale);
                        if (getCountdownView().getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getCountdownView().getLayoutParams();
                            int originalCountdownMarTop = params.topMargin;
                            if (config.getCountdownMarTop() == 0) {
                                config.setCountdownMarTop(originalCountdownMarTop);
                            }
                            params.topMargin = (int) (config.getCountdownMarTop() * scale);
                            getCountdownView().setLayoutParams(params);
                        }
                    }
                    if (getGuideIcon(GuideWindow.this) != null) {
                        // Width and height are captured as the raw layout-param values before
                        // scaling.
                        ViewGroup.LayoutParams lp = getGuideIcon(GuideWindow.this).getLayoutParams();
                        if (config.getIconHeight() == 0) {
                            config.setIconHeight(lp.height);
                        }
                        if (config.getIconWidth() == 0) {
                            config.setIconWidth(lp.width);
                        }
                        int originalIconWidth = config.getIconWidth();

                        int originalIconHeight = config.getIconHeight();

                        lp.width = (int) (originalIconWidth * scale);
                        lp.height = (int) (originalIconHeight * scale);
                        getGuideIcon(GuideWindow.this).setLayoutParams(lp);
                        getGuideIcon(GuideWindow.this).post(new Runnable() {
                            @Override
                            public void run() {
                                PulseAnimator.Companion.getInstance().startPulse(getGuideIcon(GuideWindow.this));
                            }
                        });
                    }
                    if (getLockIcon(GuideWindow.this) != null) {
                        // The cast assumes a RelativeLayout parent; any other parent throws
                        // ClassCastException, caught below, which skips every remaining step of
                        // the pass.
                        RelativeLayout.LayoutParams lockIconLp = (RelativeLayout.LayoutParams) getLockIcon(GuideWindow.this).getLayoutParams();
                        if (config.getIconLockWidth() == 0) {
                            config.setIconLockWidth(lockIconLp.width);
                        }
                        if (config.getIconLockHeight() == 0) {
                            config.setIconLockHeight(lockIconLp.height);
                        }
                        int originalIconLockWidth = config.getIconLockWidth();
                        int originalIconLockHeight = config.getIconLockHeight();
                        // The live top margin is read first and stored only if no margin has been
                        // captured yet.
                        int originalIconLockMar = lockIconLp.topMargin;
                        if (config.getIconLockMar() == 0) {
                            config.setIconLockMar(originalIconLockMar);
                        }
                        lockIconLp.topMargin = (int) (config.getIconLockMar() * scale);
                        lockIconLp.width = (int) (originalIconLockWidth * scale);
                        lockIconLp.height = (int) (originalIconLockHeight * scale);
                        getLockIcon(GuideWindow.this).setLayoutParams(lockIconLp);
                    }
                    if (getErrorIcon() != null) {
                        // The same cast rule applies here with a LinearLayout parent.
                        LinearLayout.LayoutParams errorIvLp = (LinearLayout.LayoutParams) getErrorIcon().getLayoutParams();
                        if (config.getIconErrorWidth() == 0) {
                            config.setIconErrorWidth(errorIvLp.width);
                        }
                        if (config.getIconErrorHeight() == 0) {
                            config.setIconErrorHeight(errorIvLp.height);
                        }
                        int originalIconErrorWidth = config.getIconErrorWidth();
                        int originalIconErrorHeight = config.getIconErrorHeight();

                        int originalIconErrorMarLeft = errorIvLp.leftMargin;
                        int originalIconErrorMarRight = errorIvLp.rightMargin;
                        if (config.getIconErrorMarLeft() == 0) {
                            config.setIconErrorMarLeft(originalIconErrorMarLeft);
                        }
                        if (config.getIconErrorMarRight() == 0) {
                            config.setIconErrorMarRight(originalIconErrorMarRight);
                        }
                        errorIvLp.leftMargin = (int) (config.getIconErrorMarLeft() * scale);
                        errorIvLp.rightMargin = (int) (config.getIconErrorMarRight() * scale);
                        errorIvLp.width = (int) (originalIconErrorWidth * scale);
                        errorIvLp.height = (int) (originalIconErrorHeight * scale);
                        getErrorIcon().setLayoutParams(errorIvLp);
                    }
                    ViewGroup.LayoutParams guideRootLp = getGuideRoot().getLayoutParams();
                    // This check is <= 0 rather than == 0, so a negative stored height is replaced
                    // by a fresh read on the next pass.
                    if (config.getLlRootGuidHeight() <= 0) {
                        config.setLlRootGuidHeight(guideRootLp.height);
                    }
                    int originalLlRootGuidHeight = config.getLlRootGuidHeight();
                    guideRootLp.height = (int) (originalLlRootGuidHeight * scale);
                    getGuideRoot().setLayoutParams(guideRootLp);

                    // getContainer reads the static guideContainer, which releaseViews does not
                    // clear; if it is null, the NullPointerException is caught below and the rest
                    // of the pass is skipped.
                    ViewGroup.LayoutParams containerLp = getContainer().getLayoutParams();
                    if (config.getLlRootHeight() == 0) {
                        config.setLlRootHeight(containerLp.height);

                    }
                    int originalLlRootHeight = config.getLlRootHeight();

                    containerLp.height = (int) (originalLlRootHeight * scale);
                    getContainer().setLayoutParams(containerLp);

                    if (config.getLlRootPaddingLeft() == 0) {
                        config.setLlRootPaddingLeft(getContainer().getPaddingLeft());
                    }
                    if (config.getLlRootPaddingRight() == 0) {
                        config.setLlRootPaddingRight(getContainer().getPaddingRight());
                    }
                    if (config.getLlRootPaddingTop() == 0) {
                        config.setLlRootPaddingTop(getContainer().getPaddingTop());
                    }
                    if (config.getLlRootPaddingBottom() == 0) {
                        config.setLlRootPaddingBottom(getContainer().getPaddingBottom());
                    }
                    // Each padding side is captured once and scaled the same way as the margins,
                    // truncated to int.
                    int scaledLeft = (int) (config.getLlRootPaddingLeft() * scale);
                    int scaledTop = (int) (config.getLlRootPaddingTop() * scale);
                    int scaledRight = (int) (config.getLlRootPaddingRight() * scale);
                    int scaledBottom = (int) (config.getLlRootPaddingBottom() * scale);
                    getContainer().setPadding(scaledLeft, scaledTop, scaledRight, scaledBottom);

                    if (getContainer().getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams llRootlp = (ViewGroup.MarginLayoutParams) getGuideRoot().getLayoutParams();
                        if (config.getLlRootMarTop() == 0) {
                            config.setLlRootMarTop(llRootlp.topMargin);
                        }
                        int originalLlRootMarTop = config.getLlRootMarTop();
                        llRootlp.topMargin = (int) (originalLlRootMarTop * scale);
                    }
                    if (getGuideView() != null) {
                        // This local is the icon frame, looked up by id; it hides the static
                        // guideContainer of the same name.
                        View guideContainer = (View) getGuideView().findViewById(R.id.fl_guide_icon_container);
                        if (guideContainer != null && guideContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) guideContainer.getLayoutParams();
                            if (config.getIconContainerMarEnd() == 0) {
                                config.setIconContainerMarEnd(params.getMarginEnd());
                            }
                            int originalIconContainerMarEnd = config.getIconContainerMarEnd();
                            int iconContainerMarginEnd = (int) (originalIconContainerMarEnd * scale);
                            params.setMarginEnd(iconContainerMarginEnd);
                            guideContainer.setLayoutParams(params);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("guide_window", "预设缩放失败: " + e.getMessage());
                }
                // Called on both the success and the failure path, so the host window relayouts
                // with whatever sizes were applied.
                NavWindow.relayoutWindow();
            }
        });

    }


    /**
     * Calls cancel() on the host, then drops the view references so isShowing() becomes false. The host
     * reference itself is kept.
     */
    public final void releaseViews() {
        if (host != null) {
            host.cancel();
        }
        guideView = null;
        guideRoot = null;
        titleView = null;
        countdownView = null;
    }


    public final void fetchVersion() {
        // The callback ignores the success flag; appVersion is overwritten even with null, and the
        // tip refresh runs either way.
        AppUpdateChecker.checkForUpdate(new AppUpdateChecker.UpdateCallback() {
            @Override
            public void onResult(boolean success, AppVersionData appVersionData) {
                appVersion = appVersionData;
                // 刷新 VIP 或更新提示
                showVipOrUpdateTip(appVersionData);
            }
        });
    }

    /**
     * Cancels all three timers and restores the default 10-second countdown. hide calls it after
     * releasing the views.
     */
    public final void reset() {
        // hide() calls this after releaseViews has already cancelled the host and dropped the
        // views.
        cancelCountdown();
        cancelHideTip();
        cancelAutoHide();
        countdownSeconds = 10;
        scaleApplied = false;
    }

    public void setState(GuideState state) {
        this.state = state;
    }

    /**
     * Delegates to NavWindowManager with the instance lockIcon and the flag true; lockIcon is
     * whatever initView last bound.
     */
    public void refreshLockIcon() {
        NavWindowManager.Companion.getInstance().showLockIcon(lockIcon, true);
    }

    /**
     * 若有 VIP 信息则刷新 UI；若有版本更新则在有数据且引导窗仍显示时显示第二行小字，否则维持现状。
     * 若版本信息为空/失败，则维持现状，不显示更新提示。
     */

    public void showVipOrUpdateTip(AppVersionData appVersionData) {
        // A VIP message takes precedence; update text is used only when there is no non-blank
        // content in the first VIP entry.
        VipManager.getInstance().loadVip(false, new Function1<VipData, Unit>() {
            @Override
            public Unit invoke(VipData vipData) {
                if (vipData != null && !vipData.getVip().isEmpty() && vipData.getVip().get(0) != null && vipData.getVip().get(0).getVip_content() != null && !TextUtils.isEmpty(vipData.getVip().get(0).getVip_content().trim())) {
                    // Cancelling the pending tip hide keeps the 5-second timer from hiding the row
                    // this sets.
                    cancelHideTipFor(GuideWindow.this);
                    AppLog.logError("--xiaoming---has vip tips");
                    // Returning here, when the view was released or the state is APP_ERROR, skips
                    // the setVisibility at the end.
                    if (getCountdownView() == null) return null;
                    if (readState(GuideWindow.this) == GuideState.APP_ERROR) {
                        return null;
                    }
                    getCountdownView().setText(vipData.getVip().get(0).getVip_content());
                    String contentColor = vipData.getVip().get(0).getContent_color();
                    // Color.parseColor throws IllegalArgumentException on a malformed color, so
                    // the row keeps its current color.
                    try {
                        if (!TextUtils.isEmpty(contentColor)) getCountdownView().setTextColor(Color.parseColor(contentColor));
                    } catch (IllegalArgumentException e) {
                        // 颜色格式不对时保留原文字颜色
                    }
                } else {
                    // With no version data or an empty update flag, the row is left as it was.
                    if (appVersionData == null || TextUtils.isEmpty(appVersionData.getUpdate_flag())) {
                        return null;
                    }
                    String updateFlag = appVersionData.getUpdate_flag();
                    AppLog.logDebug("guide_window", "有更新，更新显示第二行小字：" + updateFlag);
                    // The force-upgrade stop runs before the showing check, so it happens even
                    // when the guide is hidden.
                    if (appVersionData.getForceUpgrage() == 1) {
                        LightController.stopSdk();
                    }
                    if (!isShowing()) {
                        return null;
                    }
                    cancelHideTipFor(GuideWindow.this);
                    if (getCountdownView() == null) return null;
                    if (readState(GuideWindow.this) == GuideState.APP_ERROR) {
                        return null;
                    }
                    getCountdownView().setText(updateFlag);
                }
                // Both branches that reach this line have set text, so the row is made visible for
                // either message.
                getCountdownView().setVisibility(View.VISIBLE);
                return null;
            }
        });
    }

    /**
     * 关闭 guideRoot 父容器的裁剪，供抖动动画使用
     */
    public final void disableClipping() {
        if (guideRoot == null || guideView == null) {
            return;
        }
        try {
            // Clipping is turned off on the direct parent only, letting the shake animation draw
            // beyond guideRoot's bounds.
            ViewGroup parent = (guideRoot.getParent() instanceof ViewGroup) ? (ViewGroup) guideRoot.getParent() : null;
            if (parent != null) {
                parent.setClipChildren(false);
                parent.setClipToPadding(false);
                AppLog.logDebug("guide_window", "已设置抖动动画容器 clipChildren=false");
            }
        } catch (Exception e) {
            AppLog.logError("guide_window", "设置抖动动画容器失败: " + e.getMessage());
        }
    }

    /**
     * 检查首次安装时间，判断是否在持续4天内
     * 如果超过4天，则不显示引导窗口的小字提示内容
     *
     * @return true表示在4天内，允许显示第二行内容；false表示超过4天，不显示第二行内容
     */
    public final boolean isFirstGuideTipDue() {
        try {
            // Reads the stored first-show time; 0 means none has been recorded yet.
            long firstGuideWindowTime = SpHelper.getLong("app", "first_guide_window_time", 0);

            if (firstGuideWindowTime == 0) {
                // 首次安装，记录安装时间并允许显示
                SpHelper.putLong("app", "first_guide_window_time", System.currentTimeMillis());
                return true;
            }

            long currentTime = System.currentTimeMillis();
            // Integer division keeps whole days: 3 days 23 hours gives 3, so the check passes;
            // exactly 4 days gives 4, so it fails. A clock set earlier than the stored time gives
            // a negative count, which also passes.
            long daysDiff = (currentTime - firstGuideWindowTime) / (1000 * 60 * 60 * 24);

            AppLog.logDebug("guide_window", "首次安装时间: " + firstGuideWindowTime + ", 当前时间: " + currentTime + ", 天数差: " + daysDiff);
            return daysDiff < 4;
        } catch (Exception e) {
            AppLog.logError("guide_window", "检查是否显示小字提示失败: " + e.getMessage());
            // A preference failure defaults to showing the second row.
            return true;
        }

    }

    public boolean show(GuideState state, EasyWindow<?> host) {
        // The host is stored before the try, so it stays set even if show fails before initView.
        this.host = host; // 设置宿主窗口
        boolean result = false;
        try {
            AppLog.logDebug("guide_window", "show() called with state: " + state); // 记录调试信息
            this.state = state; // 设置引导状态
            // initView returns quietly on a null content view, so result still becomes true below
            // in that case.
            initView(this.host.getContentView()); // 初始化视图
            result = true;
            // updateTitle needs both titleView and countdownView bound, or it does nothing.
            updateTitle(); // 更新标题
            if (getState() == GuideState.APP_ERROR) {
                showStatus(false, lastErrorText);
            } else if (getState() == GuideState.FIRST_AUTHORIZATION) {
                // First authorization: the 30-second countdown and a 30000 ms auto-hide both run,
                // and either can call hide first.
                startCountdown();
                // This sets state on the singleton; it is the same object as this when show was
                // reached through getInstance.
                GuideWindow.getInstance().setState(GuideState.FIRST_AUTHORIZATION);
                AppLog.logDebug("--xiaoming---atuoset:FIRST_AUTHORIZATION");
                scheduleAutoHide(30000);
            } else if (getState() == GuideState.APP_IN_SERVICES) {
                // In-service state clears every pending timer, so the window stays until hide is
                // called from outside.
                cancelCountdown();
                cancelAutoHide();
                cancelHideTip();
                showStatus(true, "服务中");
            } else {
                // APP_RUNNING and APP_NOT_RUNNING hide the second row after 5 s (past the 4-day
                // window) and hide the window after 10000 ms; state is reset to
                // FIRST_AUTHORIZATION for the next show.
                scheduleHideTip();
                GuideWindow.getInstance().setState(GuideState.FIRST_AUTHORIZATION);
                AppLog.logDebug("--xiaoming---atuoset:FIRST_AUTHORIZATION 2 ");
                scheduleAutoHide(10000);
            }
            shown = true; // 标记窗口已显示
            // Scaling runs after the texts are set, as a posted task.
            applyScale();
        } catch (Exception e) {
            // On failure the host is cancelled and cleared and result stays false.
            AppLog.logError("guide_window", "show() called with: e = " + e.getMessage());
            try {
                if (this.host != null) {
                    this.host.cancel();
                    this.host = null;
                }
            } catch (Exception cleanupException) {
                AppLog.logError("guide_window", "清理资源失败: " + cleanupException.getMessage());
            }
        }
        // The version lookup runs even after a failed show.
        fetchVersion();
        AppLog.logDebug("guide_window", "show() called with: result = [" + result + "]");
        return result; // 返回是否显示成功
    }

    /**
     * status true means normal operation; false means an error, with text selecting the error
     * icon.
     */
    public void showStatus(boolean status, String text) {
        if (guideIcon != null && status) {
            // In APP_ERROR a normal status returns here, before the title, tip or icon are
            // touched.
            if (getState() == GuideState.APP_ERROR) {
                return;
            }
            guideIcon.post(new Runnable() {
                @Override
                public void run() {
                    PulseAnimator.Companion.getInstance().startPulse(getGuideIcon(GuideWindow.this));
                }
            });

        }
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
        // The tip text is set before the errorIcon check, so it updates even when errorIcon is
        // null.
        if (tipView != null) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(text);
        }
        if (errorIcon != null) {
            if (!status) {
                errorIcon.setVisibility(View.VISIBLE);
                // The error text is remembered only when errorIcon is bound, since this block
                // needs it.
                lastErrorText = text;
                // Matching is on the exact text; an unmatched text keeps the previous icon
                // background, and a null text throws NullPointerException in the String switch.
                switch (text) {
                    case "无定位权限":
                        errorIcon.setBackgroundResource(R.mipmap.icon_error_no_gps);
                        break;
                    case "定位信号弱":
                        errorIcon.setBackgroundResource(R.mipmap.icon_error_gps_low);
                        break;
                    case "服务异常":
                        errorIcon.setBackgroundResource(R.mipmap.icon_error_service_wrong);
                        break;
                    case "网络异常":
                        // Online picks the "error" icon and offline picks the "none" icon; a
                        // network type other than WIFI or MOBILE falls back to the Wi-Fi pair.
                        boolean isNetworkAvailable = NetworkUtil.isOnline();
                        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
                        if (networkType == NetworkUtil.NetworkType.WIFI) {
                            errorIcon.setBackgroundResource(isNetworkAvailable ? R.mipmap.icon_wifi_error : R.mipmap.icon_error_nowifi);
                        } else if (networkType == NetworkUtil.NetworkType.MOBILE) {
                            errorIcon.setBackgroundResource(isNetworkAvailable ? R.mipmap.icon_phone_net_error : R.mipmap.icon_mobile_none);
                        } else {
                            errorIcon.setBackgroundResource(isNetworkAvailable ? R.mipmap.icon_wifi_error : R.mipmap.icon_error_nowifi);
                        }
                        break;
                }
                if (countdownView != null) {
                    countdownView.setVisibility(View.GONE);
                }
            } else {
                if (countdownView != null) {
                    countdownView.setVisibility(View.GONE);
                }
                errorIcon.setVisibility(View.GONE);
                // 正常状态下，延迟后显示 VIP 或更新提示
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showVipOrUpdateTip(appVersion);
                    }
                }, 500);
            }
        }
    }


    public final void scheduleAutoHide(long delay) {
        // Scheduling replaces any pending auto-hide, so only the latest delay is live.
        cancelAutoHide();
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                // The callback hides through the singleton and then reports the in-service status
                // to NavWindow.
                GuideWindow.getInstance().hide();
                AppLog.logDebug("--xiaoming---atuoset:finish");
                NavWindow.getInstance().handleStatusMessage(true, "服务中");
            }
        };
        autoHideHandler.postDelayed(autoHideTask, delay);
    }

    public final void startCountdown() {
        cancelCountdown();
        // show() calls this only in FIRST_AUTHORIZATION, so the count starts at 30 there.
        countdownSeconds = state == GuideState.FIRST_AUTHORIZATION ? 30 : 10;
        // The full count is shown once before the first tick.
        updateCountdownText();
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Each tick stops on its own once the window is hidden, the state is APP_ERROR, or
                // the countdown view was released.
                if (!isShowing()) {
                    AppLog.logDebug("guide_window", "倒计时过程中窗口已关闭，停止倒计时");
                    return;
                }
                if (readState(GuideWindow.this) == GuideState.APP_ERROR) {
                    cancelCountdownFor(GuideWindow.this);
                    return;
                }
                if (getCountdownView() == null) {
                    return;
                }
                // The count is decremented before it is compared. From 30, the 29th tick reaches 1
                // and reposts, and the 30th reaches 0, shows "0 s" and hides, about 30 s after
                // start.
                decrementCountdown(GuideWindow.this);
                if (getCountdownSeconds(GuideWindow.this) > 0) {
                    updateCountdownFor(GuideWindow.this);
                    // The same Runnable is reposted, and countdownTask still refers to it, so
                    // cancelCountdown can remove the next tick.
                    getCountdownHandler(GuideWindow.this).postDelayed(this, 1000);
                } else {
                    AppLog.logDebug("guide_window", "倒计时结束，关闭引导浮窗");
                    updateCountdownFor(GuideWindow.this);
                    GuideWindow.this.hide();
                }
            }
        };
        countdownHandler.postDelayed(countdownTask, 1000);
    }


    /**
     * After 5 s the second row is hidden only once the 4-day window has passed; within it, the row
     * stays.
     */
    public final void scheduleHideTip() {
        cancelHideTip();
        hideTask = new Runnable() {
            @Override
            public void run() {
                if (getCountdownView() != null && isShowing()) {
                    if (!shouldShowTip(GuideWindow.this)) {
                        getCountdownView().setVisibility(View.GONE);
                    }
                }
            }
        };
        hideHandler.postDelayed(hideTask, 5000);
    }

    public void cancelAutoHide() {
        // Nulling the task after removal makes repeated cancel calls return without touching the
        // handler.
        if (autoHideHandler != null && autoHideTask != null) {
            autoHideHandler.removeCallbacks(autoHideTask);
            autoHideTask = null;
        }
    }

    public final void cancelCountdown() {
        if (countdownHandler != null && countdownTask != null) {
            countdownHandler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
    }

    public final void cancelHideTip() {
        if (hideHandler != null && hideTask != null) {
            hideHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
    }


    /**
     * 更新倒计时文本
     */
    public final void updateCountdownText() {
        if (countdownView == null) {
            return;
        }

        // A negative count is shown as 0.
        int finalProgress = Math.max(countdownSeconds, 0);
        countdownView.setText("行车时自动显示，即将隐藏 " + finalProgress + " s");
        // The row shows only within 4 days of the first show, as in updateTitle.
        countdownView.setVisibility(isFirstGuideTipDue() ? View.VISIBLE : View.GONE);
    }

    /**
     * 更新标题
     */
    public final void updateTitle() {
        // Both views must be bound; a released window leaves this a no-op.
        if (titleView == null || countdownView == null) return;

        // 检查是否在首次显示后的4天内
        boolean shouldShowSecondRow = isFirstGuideTipDue();

        // APP_ERROR and APP_IN_SERVICES reach default and return, leaving both rows as they were.
        switch (state) {
            case FIRST_AUTHORIZATION:
                titleView.setText("开到路上，就有倒计时了");
                if (shouldShowSecondRow) {
                    // updateCountdownText sets the row's visibility itself, from the same 4-day
                    // check.
                    updateCountdownText();
                }
                break;
            case APP_RUNNING:
                titleView.setText("服务中，行车时自动显示");
                if (shouldShowSecondRow) {
                    String tip = "点击浮窗可进入设置页哦！";
                    countdownView.setText(tip);
                    countdownView.setVisibility(View.VISIBLE);
                }
                break;
            case APP_NOT_RUNNING:
                titleView.setText("已启动，行车时自动显示");
                if (shouldShowSecondRow) {
                    String tip = "点击浮窗可进入设置页哦！";
                    countdownView.setText(tip);
                    countdownView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                return;
        }

        // Past the 4-day window the second row is hidden, whatever text it still holds.
        if (!shouldShowSecondRow) {
            countdownView.setVisibility(View.GONE);
        }
    }

    public GuideState getState() {
        return state;
    }

    /**
     * Returns the ll_root view, while getRootView returns guideRoot (ll_guide_root); the two are
     * different views.
     */
    public ViewGroup getRoot() {
        return root;
    }

    public ViewGroup getRootView() {
        return guideRoot;
    }

    public void hide() {
        try{
            // Pending state in NavWindow is cleared first; any exception in this sequence is
            // logged and the remaining steps are skipped.
            NavWindow.clearPendingState();
            cancelCountdown();
            cancelHideTip();
            cancelAutoHide();
            AppLog.logDebug("guide_window", "hide() called");
            releaseViews(); // 释放资源
            reset(); // 重置状态
        }catch (Exception e){
            AppLog.logError("guide_window", "hide() called with: e = " + e.getMessage());
        }


    }

    /**
     * 初始化视图
     */
    public void initView(View guideView) {
        // A null view leaves every previously bound reference unchanged.
        if (guideView == null) {
            AppLog.logError("guide_window", "initView: view is null");
            return;
        }
        AppLog.logDebug("guide_window", "initView: " + guideView);
        // Written to the static field, so the views bound here are shared by all instances.
        GuideWindow.guideView = guideView;
        guideRoot = guideView.findViewById(R.id.ll_guide_root);
        root = guideView.findViewById(R.id.ll_root);
        guideContainer = guideView.findViewById(R.id.ll_guid);
        tipView = guideView.findViewById(R.id.tv_guide_always_show_tip);
        errorIcon = guideView.findViewById(R.id.iv_error);

        titleView = guideView.findViewById(R.id.tv_guide_title);
        countdownView = guideView.findViewById(R.id.tv_guide_countdown);
        lockIcon = guideView.findViewById(R.id.iv_lock);
        //关闭容器裁剪
        disableClipping();
    }

    /**
     * These static accessors give the anonymous Runnables and callbacks above access to instance
     * members; each acts on the GuideWindow it is given.
     */
    public static GuideState readState(GuideWindow guideWindow) {
        return guideWindow.state;
    }

    public static void cancelCountdownFor(GuideWindow guideWindow) {
        guideWindow.cancelCountdown();
    }

    public static GuideViewInfo getConfig(GuideWindow guideWindow) {
        return guideWindow.config;
    }

    public static GuideViewInfo setConfig(GuideWindow guideWindow, GuideViewInfo guideViewInfo) {
        guideWindow.config = guideViewInfo;
        return guideViewInfo;
    }

    public static View getGuideView() {
        return guideView;
    }

    public static ViewGroup getGuideRoot() {
        return guideRoot;
    }

    public static TextView getTitleView() {
        return titleView;
    }

    public static TextView getTipView() {
        return tipView;
    }

    public static ImageView getLockIcon(GuideWindow guideWindow) {
        return guideWindow.lockIcon;
    }

    public static ImageView getErrorIcon() {
        return errorIcon;
    }

    public static ViewGroup getContainer() {
        return guideContainer;
    }

    public static TextView getCountdownView() {
        return countdownView;
    }

    public static int getCountdownSeconds(GuideWindow guideWindow) {
        return guideWindow.countdownSeconds;
    }

    /**
     * Postfix decrement: this returns the value before subtracting, so from 1 it returns 1 and
     * leaves 0; the caller ignores the return.
     */
    public static int decrementCountdown(GuideWindow guideWindow) {

        return guideWindow.countdownSeconds--;
    }

    public static void updateCountdownFor(GuideWindow guideWindow) {
        guideWindow.updateCountdownText();
    }

    public static Handler getCountdownHandler(GuideWindow guideWindow) {
        return guideWindow.countdownHandler;
    }

    /**
     * Goes through isFirstGuideTipDue, so on the first call this also records the first-show time.
     */
    public static boolean shouldShowTip(GuideWindow guideWindow) {
        return guideWindow.isFirstGuideTipDue();
    }

    public static ImageView getGuideIcon(GuideWindow guideWindow) {
        return guideWindow.guideIcon;
    }

    /**
     * Returns the icon it was given, after storing it as the window's guide icon.
     */
    public static ImageView setGuideIcon(GuideWindow guideWindow, ImageView iv) {
        guideWindow.guideIcon = iv;
        return iv;
    }

    public static void cancelHideTipFor(GuideWindow guideWindow) {
        guideWindow.cancelHideTip();
    }
}
