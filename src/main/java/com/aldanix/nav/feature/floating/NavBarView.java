/*
 * A RelativeLayout for the floating navigation bar that inflates one layout and redraws its parts
 * from each update: traffic-light phases and distance from a LightInfoResult, a green-wave speed
 * band and the current GPS speed from a GWInfoResult, a sliding speed-advice icon from a
 * GuideInfoResult, lane icons, and up to three limit icons. updateLights zeroes speedLimit and
 * trafficLimit and then refills them through updateVoiceAndLimits. updateLvbo reads those two
 * fields to colour the speed, so calling updateLights first in a pass gives it current limits.
 * Fields such as lastGuideState, lastMode, lastLaneVisibility, laneCount and lastLimitTagCount
 * remember the previous pass. NavWindow is asked to rescale, relayout or hide only when one of
 * those remembered values changes. User settings are fetched from UserSettingsManager on each call
 * rather than kept in fields.
 */
package com.aldanix.nav.feature.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.light.LightConstant;
import com.aldanix.light.bean.CrossTli;
import com.aldanix.light.bean.GWInfoResult;
import com.aldanix.light.bean.GuideInfoResult;
import com.aldanix.light.bean.LightInfoResult;
import com.aldanix.light.bean.TrafficEvent;

import app.light.CrossTliHelper;
import app.guide.NavWindow;
import app.guide.NavWindowManager;
import app.guide.TrafficLightHelper;
import app.location.GpsLocator;
import app.util.AppLog;
import app.util.DeviceInfo;
import app.util.LaneIconHelper;
import app.util.ScreenUtil;
import app.util.SpeedLimitIconMapper;
import app.util.ThemeUtil;
import app.util.UserSettingsManager;
import app.util.VipManager;

import java.util.ArrayList;
import java.util.List;

public class NavBarView extends RelativeLayout {
    /**
     * View references, all bound once by initViews; methods that null-check them tolerate a layout
     * lacking an id, the others assume every id exists.
     */
    public RelativeLayout navBarLayout;
    public TextView distanceText;
    public TextView distanceUnitText;
    public ImageView leftLightIcon;
    public TextView leftLightSeconds;
    public TextView leftLightNoSeconds; // 左转无秒
    public ImageView straightLightIcon;
    public TextView straightLightSeconds;
    public TextView straightLightNoSeconds; // 直行无秒
    public ImageView placeholderImage;
    public ImageView limitOneIcon;
    public ImageView limitTwoIcon;
    public ImageView limitThreeIcon;
    public ImageView limitTagIcon;
    public LinearLayout laneLayout;
    public LinearLayout bottomInfoLayout;
    public LinearLayout limitIconLayout;
    public RelativeLayout lvboLayout;
    public RelativeLayout lvboSpeedLayout;
    public ImageView speedTagIcon;  // 速度提示图标
    public AnimatorSet showAnimator;   // 显示动画
    public AnimatorSet hideAnimator;   // 隐藏动画
    public TextView speedText;
    public TextView lvboInfoText;
    public TextView lvboLightCountText;
    public ImageView lockIcon;
    public TextView lvboUnitText;
    public LinearLayout lightInfoLayout;
    public RelativeLayout onlyLayout; // 只显示单独的速度
    public TextView onlyText;
    public TextView onlyUnitText;
    public RelativeLayout topLayout;
    public int lastGuideState = 0; // 0:隐藏，3:加速，1:保持，2:减速
    public boolean forceDayMode = false; // 强制日间模式标记
    /**
     * The three limit icons in slot order, so updateVoiceAndLimits can fill slots 0 to 2 by index.
     */
    public List<ImageView> limitIcons = new ArrayList<>();
    public int lastLaneVisibility = -1; // 上次车道布局的可见性，-1 表示尚未记录
    /**
     * Lane count from the previous updateLanes pass that showed lanes, -1 until then; used to
     * detect a change between one-digit and two-digit lane counts.
     */
    public int laneCount = -1;
    /**
     * Limit of the nearest event of type 1, 2 or 3 within 400 m, set in updateVoiceAndLimits and
     * zeroed at the start of every updateLights call.
     */
    public int trafficLimit;
    /**
     * Limit carried by the crossing itself; same lifecycle as trafficLimit.
     */
    public int speedLimit;
    /**
     * Lane array remembered from the last updateLanes pass with the lane setting on; the next pass
     * compares it by reference before redrawing icons.
     */
    public int[] laneIds;
    /**
     * Number of limit icons shown last pass; a different count makes updateVoiceAndLimits call
     * NavWindow.hideWindow.
     */
    public int lastLimitTagCount = 0;
    /**
     * Mode picked by the previous updateLvbo call, one of the three MODE constants once the first
     * call has run.
     */
    public int lastMode = -1;
    /**
     * Modes of updateLvbo: green-wave band shown, plain speed only, and both hidden by the
     * setting.
     */
    private static final int MODE_LVBO = 1;
    private static final int MODE_NORMAL = 2;
    private static final int MODE_HIDDEN = 3;
    static final String TAG = "NavBarView";

    /**
     * All three constructors funnel into the three-argument one, which inflates and binds the
     * layout through initViews.
     */
    public NavBarView(Context context) {
        this(context, null);
    }

    public NavBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates view_nav_bar into this view itself and binds every child once; because the
     * constructor calls it, the fields are set before any update method runs.
     */
    public final void initViews() {
        View.inflate(getContext(), R.layout.view_nav_bar, this);
        navBarLayout = findViewById(R.id.rl_nav_bar);
        distanceText = findViewById(R.id.tv_distance);
        distanceUnitText = findViewById(R.id.tv_distance_unit);
        leftLightIcon = findViewById(R.id.iv_left_light);
        placeholderImage = findViewById(R.id.place_holder_img);
        limitOneIcon = findViewById(R.id.limit_one);
        limitTwoIcon = findViewById(R.id.limit_two);
        limitThreeIcon = findViewById(R.id.limit_three);
        limitTagIcon = findViewById(R.id.limit_tag);
        limitIcons.add(limitOneIcon);
        limitIcons.add(limitTwoIcon);
        limitIcons.add(limitThreeIcon);

        leftLightSeconds = findViewById(R.id.tv_left_light_seconds);
        leftLightNoSeconds = findViewById(R.id.tv_left_light_no_seconds);
        straightLightIcon = findViewById(R.id.iv_straight_light);
        straightLightSeconds = findViewById(R.id.tv_straight_light_seconds);
        straightLightNoSeconds = findViewById(R.id.tv_straight_light_no_seconds);
        speedTagIcon = findViewById(R.id.iv_speed_tag);  // 初始化速度提示图标

        laneLayout = findViewById(R.id.lane_ll);
        bottomInfoLayout = findViewById(R.id.bottom_info_ll);
        limitIconLayout = findViewById(R.id.img_ll);
        lvboLayout = findViewById(R.id.rl_lvbo);
        lvboSpeedLayout = findViewById(R.id.rl_lvbo_speed);
        speedText = findViewById(R.id.tv_speed);
        lvboInfoText = findViewById(R.id.lvbo_info);
        lvboLightCountText = findViewById(R.id.lvbo_light_count);
        lockIcon = findViewById(R.id.iv_lock);
        lvboUnitText = findViewById(R.id.tv_lvbo_unit);
        lightInfoLayout = findViewById(R.id.ll_nav_bar);
        onlyLayout = findViewById(R.id.rl_only);
        onlyText = findViewById(R.id.tv_only);
        onlyUnitText = findViewById(R.id.tv_unit_only);
        topLayout = findViewById(R.id.rl_top);
        // Custom typefaces are applied here once, not on each update.
        TrafficLightHelper.applyCustomTypeface(leftLightSeconds, straightLightSeconds);
        TrafficLightHelper.applyLvboTypeface(speedText);
        TrafficLightHelper.applyLvboTypeface(onlyText);
        TrafficLightHelper.applyLvboTypeface(lvboInfoText);
        TrafficLightHelper.applyLvboTypeface(lvboLightCountText);
    }

    /**
     * 拆分 guideState：低两位为导航状态，第三位为附加标志
     */
    public static int[] decodeGuideState(int guideState) {
        // Example: guideState 6 is binary 110, giving {2, 1}, that is state 2 with the flag set;
        // index 0 is always in the range 0 to 3.
        return new int[]{guideState & 3, guideState >> 2 & 1};
    }

    /**
     * 更新导航状态显示
     *
     * @param gInfo 导航信息（为空时隐藏）
     */
    public void updateGuideState(GuideInfoResult gInfo) {
        // Without the icon nothing can be shown, and lastGuideState is left untouched.
        if (speedTagIcon == null) return;

        // A null gInfo decodes as state 0, which takes the hide branch below.
        int[] navState = new int[]{0, 0};
        if (gInfo != null) {
            navState = decodeGuideState(gInfo.guideState);
        }
        int guideState = navState[0];
        // Previous and new state together pick the transition: shown to shown swaps the image,
        // hidden to shown slides in, shown to hidden slides out, hidden to hidden hides at once.
        boolean guideWasShown = lastGuideState > 0;
        boolean guideIsShow = guideState > 0;

        if (guideIsShow) {
            int iconRes = getSpeedIconRes(guideState);
            // A state with no icon hides the tag at once and records 0, so the next state that has
            // an icon slides in again.
            if (iconRes == 0) {
                hideSpeedTag(false);
                lastGuideState = 0;
                return;
            }
            // With the nav-text setting off the icon is hidden, yet lastGuideState below still
            // records the state, so once the setting is on the next shown state appears without
            // the slide-in.
            if (UserSettingsManager.getInstance().getSettings().getFloat_win().getFw_nav_text() == 1) {
                //显示导航状态 第一次要做动画
                if (guideWasShown) {
                    speedTagIcon.setImageResource(iconRes);
                    speedTagIcon.setVisibility(View.VISIBLE);
                } else {
                    speedTagIcon.setImageResource(iconRes);
                    showSpeedTagWithAnimation();
                }
            } else {
                speedTagIcon.setVisibility(View.GONE);
            }
        } else {
            if (guideWasShown) {

                // Example: previous state 2 and new state 0 slides the icon out over 300 ms;
                // previous 0 and new 0 just hides it.
                hideSpeedTag(true);
            } else {
                hideSpeedTag(false);
            }
        }
        lastGuideState = guideState;
    }
    /**
     * 隐藏左转和直行的 View
     */
    public final void hideLeftAndStraightViews() {
        // Each view is null-checked on its own, so a layout missing one still hides the rest.
        if (leftLightIcon != null) leftLightIcon.setVisibility(View.GONE);
        if (leftLightSeconds != null) leftLightSeconds.setVisibility(View.GONE);
        if (leftLightNoSeconds != null) leftLightNoSeconds.setVisibility(View.GONE);
        if (straightLightIcon != null) straightLightIcon.setVisibility(View.GONE);
        if (straightLightSeconds != null) straightLightSeconds.setVisibility(View.GONE);
        if (straightLightNoSeconds != null) straightLightNoSeconds.setVisibility(View.GONE);
    }

    /**
     * 根据 guideState 获取对应的图标资源
     *
     * @param guideState 导航状态：3=加速，1=保持，2=减速
     * @return 图标资源 id，0 表示无对应图标
     */
    public final int getSpeedIconRes(int guideState) {
        // The 0 returned for any other state is what updateGuideState tests to hide the tag
        // instead of setting an empty image.
        switch (guideState) {
            case 3:
                return R.mipmap.icon_speed_up;
            case 1:
                return R.mipmap.icon_speed_hold;
            case 2:
                return R.mipmap.icon_speed_down;
            default:
                return 0;
        }
    }

    /**
     * 显示速度提示图标（带动画）
     */
    public final void showSpeedTagWithAnimation() {
        if (speedTagIcon == null) return;

        // 取消隐藏动画（如果正在执行）
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }

        // 初始化显示动画（延迟初始化）
        if (showAnimator == null) {
            int distance = ScreenUtil.dpToPx(80);

            ObjectAnimator translateX = ObjectAnimator.ofFloat(speedTagIcon, "translationX", -distance, 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(speedTagIcon, "alpha", 0f, 1f);

            showAnimator = new AnimatorSet();
            showAnimator.playTogether(translateX, alpha);
            showAnimator.setDuration(300);
        }

        // 设置初始状态并开始动画
        speedTagIcon.setVisibility(View.VISIBLE);
        speedTagIcon.setAlpha(0f);
        // Recomputed because the distance inside the lazy block only exists on the call that
        // builds the animator.
        int distance = ScreenUtil.dpToPx(80);
        speedTagIcon.setTranslationX(-distance);

        showAnimator.start();
    }

    /**
     * 隐藏速度提示图标，animated 为 true 时带动画隐藏，否则立即隐藏
     */
    public final void hideSpeedTag(boolean animated) {
        if (speedTagIcon == null) return;

        if (animated) {
            // 带动画隐藏
            // 1. 取消显示动画(防止冲突)

            if (showAnimator != null && showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            // 2. 执行隐藏动画
            if (hideAnimator == null) {
                int distance = ScreenUtil.dpToPx(80);
                ObjectAnimator translateX = ObjectAnimator.ofFloat(
                        speedTagIcon, "translationX",
                        0f, distance
                );
                ObjectAnimator alpha = ObjectAnimator.ofFloat(
                        speedTagIcon, "alpha",
                        1f, 0f
                );
                hideAnimator = new AnimatorSet();
                hideAnimator.playTogether(translateX, alpha);
                hideAnimator.setDuration(300);
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Also runs when the set is cancelled, for example by
                        // showSpeedTagWithAnimation or by the non-animated branch below.
                        if (speedTagIcon != null) {
                            speedTagIcon.setVisibility(GONE);
                            speedTagIcon.setAlpha(1f);
                            speedTagIcon.setTranslationX(0f);
                        }
                    }
                });
            }
            // Jumps to the hide start values so a hide that interrupts a half-finished show still
            // starts from fully visible.
            speedTagIcon.setAlpha(1f);
            speedTagIcon.setTranslationX(0f);
            hideAnimator.start();

        } else {
            // 无动画隐藏
            //取消所有动画
            if (showAnimator != null && showAnimator.isRunning()) {
                // Cancelling a running hide runs its listener, which already leaves the icon GONE
                // with alpha 1 and offset 0; the lines below do the same for the case with no
                // running animation.
                showAnimator.cancel();
            }
            if (hideAnimator != null && hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            // 立即隐藏
            speedTagIcon.setVisibility(View.GONE);
            speedTagIcon.setAlpha(1f);
            speedTagIcon.setTranslationX(0);
        }
    }

    /**
     * These three getters expose the lane row, light row and green-wave block as plain Views to
     * callers outside this class.
     */
    public View getLaneLL() {
        return laneLayout;
    }

    public View getLightLL() {
        return lightInfoLayout;
    }

    public View getLvboRL() {
        return lvboLayout;
    }


    /**
     * 获取速度提示图标
     */
    public static ImageView getSpeedTagIcon(NavBarView navBarView) {
        // Reads the field straight from the given view; a null argument throws
        // NullPointerException.
        return navBarView.speedTagIcon;
    }

    @SuppressLint("DefaultLocale")
    public void updateLvbo(GWInfoResult gw) {
        // Picks one of three modes from the show_lvbo setting and the green-wave result, writes
        // the rounded GPS speed into both speed texts, and colours it against the band and limits.
        if (lvboLayout == null) return;
        boolean showLvbo = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lvbo() == 1;
        int mode;
        if (showLvbo) {
            // No GPS fix hides the green-wave block and returns before mode is set, so lastMode
            // stays and no rescale happens; onlyLayout keeps whatever visibility it had.
            if (GpsLocator.getLocation() == null) {
                lvboLayout.setVisibility(GONE);
                return;
            }
            // getSpeed is metres per second; times 3.6 gives km/h and adding 0.5 before the int
            // cast rounds half up. Example: 12.5 m/s gives 45.0 + 0.5 = 45.5, shown as 45.
            int speed = (int) (GpsLocator.getLocation().getSpeed() * 3.6 + 0.5);

            // Above 30 km/h the shown speed is raised by 3, so 45 becomes 48; the band and limit
            // checks below compare against this raised value.
            if (speed > 30) {
                speed += 3;
            }

            // The band is used only when status is 0 and gwId is non-zero; anything else,
            // including a null gw, falls to plain-speed mode.
            if (gw != null && gw.status == 0 && gw.gwId != 0) {

                // 显示绿灯，隐藏单灯只显示速度
                lvboLayout.setVisibility(View.VISIBLE);
                onlyLayout.setVisibility(View.GONE);
                mode = MODE_LVBO;
                // The count text is written even while hidden, so it is current whenever it next
                // shows.
                lvboLightCountText.setVisibility(gw.greenCnt > 0 ? View.VISIBLE : View.GONE);
                lvboLightCountText.setText(String.valueOf(gw.greenCnt));


                // Example: band 40 to 55 with speed 48 paints both speed blocks green, speed 60
                // paints them blue; when either end is 0 the band shows as three dashes and the
                // colours from the previous call stay.
                if (gw.minSpeed > 0 && gw.maxSpeed > 0) {
                    lvboInfoText.setText(String.format("%d-%d", gw.minSpeed, gw.maxSpeed));
                    if (speed >= gw.minSpeed && speed <= gw.maxSpeed) {
                        lvboSpeedLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_green);
                        speedText.setTextColor(getResources().getColor(R.color.color_nav_green_009146));
                        lvboUnitText.setTextColor(getResources().getColor(R.color.color_nav_green_009146));
                        onlyLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_green);
                        onlyText.setTextColor(getResources().getColor(R.color.color_nav_green_009146));
                        onlyUnitText.setTextColor(getResources().getColor(R.color.color_nav_green_009146));
                    } else {
                        lvboSpeedLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_blue);
                        speedText.setTextColor(getResources().getColor(R.color.color_nav_blue_3364F5));
                        lvboUnitText.setTextColor(getResources().getColor(R.color.color_nav_blue_3364F5));
                        onlyLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_blue);
                        onlyText.setTextColor(getResources().getColor(R.color.color_nav_blue_3364F5));
                        onlyUnitText.setTextColor(getResources().getColor(R.color.color_nav_blue_3364F5));
                    }
                } else {
                    lvboInfoText.setText("---");
                }
                // Red text overrides the band colour. An event limit above 40 needs more than 20
                // over it, so limit 60 turns red from 81. Otherwise a crossing limit above 40
                // turns red at any excess. Only the green-wave block's texts change.
                if (trafficLimit > 40 && speed > trafficLimit + 20) {
                    speedText.setTextColor(getResources().getColor(R.color.color_red_FF000));
                    lvboUnitText.setTextColor(getResources().getColor(R.color.color_red_FF000));
                } else if (speedLimit > 40 && speed > speedLimit) {
                    speedText.setTextColor(getResources().getColor(R.color.color_red_FF000));
                    lvboUnitText.setTextColor(getResources().getColor(R.color.color_red_FF000));
                }
            } else {
                // 隐藏绿灯，显示单灯只显示速度
                lvboLayout.setVisibility(GONE);
                onlyLayout.setVisibility(View.VISIBLE);
                mode = MODE_NORMAL;
                // The event limit wins over the crossing limit. Example: event limit 60 gives red
                // text from 61 and a red background from 72, which is 60 times 1.2 cast to int.
                if (trafficLimit > 0) {
                    AppLog.logError("--dev--:", "trafficLimit > 0,curSpeed:" + speed + "  limitspeed:" + trafficLimit);
                    updateSpeedColor(speed, trafficLimit, (int) (trafficLimit * 1.2));
                } else if (speedLimit > 0) {
                    AppLog.logError("--dev--:", "speedlimit > 0,curSpeed:" + speed + "  limitspeed:" + speedLimit);
                    updateSpeedColor(speed, speedLimit + 20, speedLimit + 40);
                } else {
                    // No limit: back to the plain blue colours.
                    updateSpeedColor(speed, 0, 0);
                }
            }
            // 总是显示当前速度
            lvboSpeedLayout.setVisibility(View.VISIBLE);
            speedText.setText(String.valueOf(speed));
            onlyText.setText(String.valueOf(speed));
        } else {
            // 关闭 lvbo 开关：隐藏绿灯和单灯速度
            onlyLayout.setVisibility(GONE);
            lvboLayout.setVisibility(GONE);
            lvboSpeedLayout.setVisibility(GONE);
            mode = MODE_HIDDEN;
        }
        // rescaleNavBar runs only when the mode switches between MODE_LVBO, MODE_NORMAL and
        // MODE_HIDDEN. lastMode starts at -1, so the first call always refreshes.
        if (mode != lastMode) {
            NavWindow.getInstance().rescaleNavBar();
            lastMode = mode;
        }
    }

    @SuppressLint("WrongConstant")
    public void updateLights(LightInfoResult result, boolean justHide) {
        // Both limits are cleared on every call and set again only if updateVoiceAndLimits runs
        // below, so a justHide call or an empty result leaves them 0 for updateLvbo.
        speedLimit = 0;
        trafficLimit = 0;
        // With no crossing, both directions and the distance are hidden and the method returns
        // before the limit and theme steps; top layout, placeholder and limit icons keep their
        // last state.
        if (result == null || result.crossTlis == null || result.crossTlis.length == 0) {
            // 隐藏左侧View
            hideLeftAndStraightViews();
            if (distanceText != null) {
                distanceText.setVisibility(GONE);
            }
            if (distanceUnitText != null) {
                distanceUnitText.setVisibility(GONE);
            }

            return;
        }
        // One timestamp is shared by every phase of this pass, so icons and countdowns are
        // computed for the same instant.
        long timestamp = System.currentTimeMillis();
        // Only the first crossing is used, here and in the limit step below.
        CrossTli crossTli = result.crossTlis[0];
        if (CrossTliHelper.hasActivePhaseFromInfo(result)) {
            // 有红绿灯相位
            topLayout.setVisibility(View.VISIBLE);
            lightInfoLayout.setVisibility(View.VISIBLE);
            placeholderImage.setVisibility(GONE);
            // 更新距离
            updateDistance(crossTli.dist);
            // Both directions are hidden before the phases are applied, so a direction absent from
            // this result does not keep the previous pass's icon.
            hideLeftAndStraightViews();
            // 遍历相位，按 flowDir 分配到左转或直行
            if (crossTli.phases != null) {
                for (com.aldanix.light.bean.LightPhase phase : crossTli.phases) {
                    updatePhase(phase, timestamp);
                }
            }
        } else {
            // 无红绿灯相位
            lightInfoLayout.setVisibility(GONE);
            // With the green-wave setting on, the top row stays visible; otherwise the placeholder
            // image replaces it.
            if (UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lvbo() != 1) {
                topLayout.setVisibility(GONE);
                placeholderImage.setVisibility(View.VISIBLE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                placeholderImage.setVisibility(GONE);
            }
            // The window is hidden only when both hold: the lane setting is off and shouldAlert is
            // false for this crossing.
            if (UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane() != 1 && !CrossTliHelper.shouldAlert(crossTli)) {
                NavWindow.hideWindow();
            }

        }
        // justHide skips the limit icons and the limit values, which stay 0 from the reset above.
        if (!justHide) {
            updateVoiceAndLimits(crossTli);
        }
        // 渠道 1008 按设置的透明度应用主题
        if (DeviceInfo.getChannel2().equals("1008")) {
            int alpha = UserSettingsManager.getInstance().getSettings().getFloat_win().getOpacity();
            ThemeUtil.applyTheme(navBarLayout, alpha);
        }
    }

    public final void updatePhase(com.aldanix.light.bean.LightPhase phase, long timestamp) {
        // phase 为空或 curState=0 表示该相位无灯
        if (phase == null || phase.curState == 0) {
            return;
        }

        TextView secondsView;
        TextView noSecondsView;
        ImageView iconView;

        // phase.flowDir: 1=左转, 2=直行
        switch (phase.flowDir) {
            case LightConstant.FLOW_DIR_LEFT: // 左转相位
                iconView = leftLightIcon;
                secondsView = leftLightSeconds;
                noSecondsView = leftLightNoSeconds;
                break;
            case LightConstant.FLOW_DIR_STRAIGHT: // 直行相位
                iconView = straightLightIcon;
                secondsView = straightLightSeconds;
                noSecondsView = straightLightNoSeconds;
                break;
            default: // 其他方向不显示
                return;
        }
        updatePhaseIcon(phase, iconView, timestamp);

        updatePhaseText(phase, secondsView, noSecondsView, timestamp);
    }

    /**
     * 更新距离显示
     */
    public void updateDistanceVisibility() {
        // Toggles both distance views from the setting without touching the number; unlike
        // updateDistance it does not null-check them or look at the distance value.
        if (UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_distance() == 1) {
            distanceText.setVisibility(View.VISIBLE);
            distanceUnitText.setVisibility(View.VISIBLE);
        } else {
            distanceText.setVisibility(GONE);
            distanceUnitText.setVisibility(GONE);
        }
    }

    /**
     * 更新速度提示
     */
    public void updateSpeedTagVisibility() {
        // Turning the setting on shows the hold icon without animation whatever the current guide
        // state, and lastGuideState is not changed.
        if (UserSettingsManager.getInstance().getSettings().getFloat_win().getFw_nav_text() == 1) {
            speedTagIcon.setImageResource(R.mipmap.icon_speed_hold);
            speedTagIcon.setVisibility(View.VISIBLE);
        } else {
            speedTagIcon.setVisibility(GONE);
        }
    }

    /**
     * 更新车道显示
     */
    public void updateLaneVisibility(int showLane) {
        // 车道
        if (laneLayout != null) {
            // Any value other than 1 hides the bottom row; laneLayout's own visibility is not
            // changed here.
            if (showLane == 1) {
                // showLane 1 fills the lane row with the helper's default icons.
                LaneIconHelper.getInstance().updateLaneIcons(laneLayout, LaneIconHelper.getInstance().defaultLaneIcons());
                bottomInfoLayout.setVisibility(View.VISIBLE);
            } else {
                bottomInfoLayout.setVisibility(GONE);
            }

        }
    }

    /**
     * 根据模式更新布局可见性。
     */
    public void updateLayoutForMode(int showLvbo) {
        // 单独显示速度隐藏
        onlyLayout.setVisibility(GONE);

        // 红绿灯布局水平居中
        RelativeLayout.LayoutParams lightParams = (RelativeLayout.LayoutParams) lightInfoLayout.getLayoutParams();
        // Adds the CENTER_HORIZONTAL rule to the row's existing params and sets them back so the
        // next layout pass applies it; repeated calls keep the same single rule.
        lightParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lightInfoLayout.setLayoutParams(lightParams);

        // The green-wave and speed blocks share visibility; onlyLayout stays hidden either way,
        // unlike in updateLvbo's plain mode.
        if (lvboLayout != null) {
            // 绿波与速度显示控制
            if (showLvbo == 1) {
                lvboLayout.setVisibility(View.VISIBLE);
                lvboSpeedLayout.setVisibility(View.VISIBLE);
            } else {
                lvboLayout.setVisibility(GONE);
                lvboSpeedLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * 重置所有状态和动画，释放资源
     */
    public void reset() {
        // Animators are dropped, not just stopped, so the next show or hide rebuilds them;
        // lastGuideState 0 makes the next shown state slide in. Views and fields such as lastMode
        // are left as they are.
        if (showAnimator != null) {
            showAnimator.cancel();
            showAnimator = null;
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
            hideAnimator = null;
        }
        lastGuideState = 0;
    }

    /**
     * Hides all three slots, the tag and their container; updateVoiceAndLimits calls this before
     * filling slots so icons from a longer earlier list do not remain.
     */
    public final void hideLimitIcons() {
        limitOneIcon.setVisibility(GONE);
        limitThreeIcon.setVisibility(GONE);
        limitTwoIcon.setVisibility(GONE);
        limitTagIcon.setVisibility(GONE);
        limitIconLayout.setVisibility(GONE);
    }

    /**
     * 更新车道信息
     */
    public void updateLanes(LightInfoResult result) {
        // Non-VIP users get the lanes hidden and the bar rescaled on every call.
        VipManager vipManager = VipManager.getInstance();
        if (!vipManager.getInstance().isVip()) {
            laneLayout.setVisibility(View.GONE);
            bottomInfoLayout.setVisibility(View.GONE);
            NavWindow.getInstance().rescaleNavBar();
            AppLog.logError("--lane--", "is not vip return, can not show lane");
            return;
        }
        int showLane = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane();
        // The first crossing is read without a null or length check, so past the VIP check result
        // must be non-null and hold at least one crossing.
        CrossTli[] crossTlis = result.crossTlis;
        CrossTli crossTli = crossTlis[0];
        if (laneLayout != null) {
            if (showLane == 1) {
                // Lane ids come from CrossTliHelper rather than straight from the crossing; a null
                // or empty array takes the hide branch.
                int[] lanes = CrossTliHelper.getLaneIds(crossTli);
                vipManager.getInstance().getVipConfig().getLane_trial_time();
                if (lanes != null && lanes.length > 0) {
                    laneLayout.setVisibility(View.VISIBLE);
                    bottomInfoLayout.setVisibility(View.VISIBLE);
                    // Compares array references, not contents, so the icons are redrawn whenever
                    // the two arrays are different objects.
                    if (laneIds != lanes) {
                        LaneIconHelper.getInstance().setLane(lanes.length);
                        LaneIconHelper.getInstance().updateLaneIcons(laneLayout, lanes);
                        // 车道数在一位数与两位数之间变化时需要刷新
                        boolean digitsChanged = laneCount > 9 && LaneIconHelper.getInstance().getLane() < 10
                                || laneCount < 10 && LaneIconHelper.getInstance().getLane() > 9;
                        // Example: the first lanes shown (laneCount -1) rescale, as does going
                        // from 8 lanes to 12; going from 3 to 5 does not rescale here.
                        if (laneCount == -1 || digitsChanged) {
                            NavWindow.getInstance().rescaleNavBar();
                        }
                    }
                    // updateRootLayout runs on every pass that shows lanes, even when the icons
                    // were not redrawn.
                    NavWindow.getInstance().updateRootLayout();
                    // The helper's count after setLane is recorded for the next digit comparison.
                    laneCount = LaneIconHelper.getInstance().getLane();
                } else {
                    AppLog.logError("--lane--", "lane is empty");
                    laneLayout.setVisibility(View.GONE);
                    // The bottom row is kept when shouldAlert is true for this crossing; only the
                    // lane row is hidden.
                    if (!CrossTliHelper.shouldAlert(crossTli)) {
                        bottomInfoLayout.setVisibility(View.GONE);
                    }
                    // The helper is reset here; updateVoiceAndLimits later tests getLane() > 0 to
                    // decide on limitTagIcon.
                    LaneIconHelper.getInstance().resetLane();
                }
                // Records the crossing's guidelane array, which the next pass compares by
                // reference with the helper's lane ids.
                laneIds = crossTli.guidelane;
            } else {
                AppLog.logError("--lane--", "open switch is close - hide lane");
                laneLayout.setVisibility(View.GONE);
                if (!CrossTliHelper.shouldAlert(crossTli)) {
                    bottomInfoLayout.setVisibility(View.GONE);
                }
            }
            // A change in the lane row's visibility rescales the bar; the first call always does,
            // since -1 equals no visibility constant.
            if (lastLaneVisibility != laneLayout.getVisibility()) {
                NavWindow.getInstance().rescaleNavBar();
            }
            lastLaneVisibility = laneLayout.getVisibility();
        }
    }

    public final void updateDistance(int distance) {
        boolean showDistance = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_distance() == 1;
        // A distance of 0 or less hides both views just as the setting being off does; e.g. 567
        // shows as 567 with the unit view, 0 hides both.
        if (showDistance && distance > 0) {
            if (distanceText != null) {
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(String.valueOf(distance));
            }
            if (distanceUnitText != null) {
                distanceUnitText.setVisibility(View.VISIBLE);
            }
        } else {
            if (distanceText != null) {
                distanceText.setVisibility(GONE);
            }
            if (distanceUnitText != null) {
                distanceUnitText.setVisibility(GONE);
            }
        }
    }

    /**
     * 更新相位图标（左转/直行）
     */
    public final void updatePhaseIcon(com.aldanix.light.bean.LightPhase phase, ImageView iconView, long timestamp) {
        if (iconView != null) {
            // The icon is made visible first, then the helper picks the resource for this phase at
            // this instant.
            iconView.setVisibility(View.VISIBLE);
            int iconRes = TrafficLightHelper.getPhaseIcon(phase, timestamp);
            iconView.setImageResource(iconRes);
        }
    }

    public void refreshLockIcon() {
        // Hands lockIcon to NavWindowManager, passing false as the second argument.
        NavWindowManager.Companion.getInstance().showLockIcon(lockIcon, false);
    }

    /**
     * 更新相位倒计时文字，同时更新秒数/无秒两个 View。
     */
    public final void updatePhaseText(com.aldanix.light.bean.LightPhase phase, TextView secondsView, TextView noSecondsView, long timestamp) {
        String countdownText = TrafficLightHelper.getCountdownText(phase, timestamp);
        // An empty countdown hides the whole floating window and leaves both text views as they
        // were.
        if (TextUtils.isEmpty(countdownText)) {
            NavWindow.hideWindow();
            return;
        }

        int textColor = TrafficLightHelper.getPhaseColor(phase, timestamp, forceDayMode);
        // Digits mean a numeric countdown for the seconds view; any other text goes to the
        // no-seconds view.
        boolean isSeconds = TextUtils.isDigitsOnly(countdownText);
        // Example: a countdown of 254 is shown, while 255 or more hides the window instead.
        if (isSeconds && Integer.parseInt(countdownText) >= 255) { //处理红绿灯时间超过255的情况
            NavWindow.hideWindow();
            return;
        }
        // 隐藏/显示秒数与无秒 View，同一时刻只展示其中一个
        if (isSeconds) {
            if (secondsView != null) {
                secondsView.setVisibility(View.VISIBLE);
                secondsView.setText(countdownText);
                secondsView.setTextColor(textColor);
            }
            if (noSecondsView != null) {
                noSecondsView.setVisibility(View.GONE);
            }
        } else {
            if (secondsView != null) {
                secondsView.setVisibility(View.GONE);
            }
            if (noSecondsView != null) {
                noSecondsView.setVisibility(View.VISIBLE);
                noSecondsView.setText(countdownText);
                noSecondsView.setTextColor(textColor);
            }
        }
    }

    /**
     * 设置强制日间模式标记
     */
    public void setForceDayMode(boolean forceDayMode) {
        // Read by updatePhaseText when picking the countdown colour, so it takes effect from the
        // next update.
        this.forceDayMode = forceDayMode;
    }

    /**
     * 更新速度字体颜色
     */
    public final void updateSpeedColor(int speed, int limit, int redBackgroundSpeed) {
        // Limits below 40 never turn red. Example: limit 50 and redBackgroundSpeed 60 give blue up
        // to 50, red text on blue from 51 to 59, and white on a red background from 60. Only
        // onlyLayout and its texts change; updateLvbo passes 0 and 0 for plain blue.
        if (limit >= 40 && speed > limit) {
            // 超速，显示红色
            if (speed < redBackgroundSpeed) {
                int redColor = getResources().getColor(R.color.color_red_FF000);
                onlyText.setTextColor(redColor);
                onlyUnitText.setTextColor(redColor);
                onlyLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_blue);
            } else {
                // 超速，显示红色背景
                onlyLayout.setBackgroundResource(R.drawable.bg_speed_red_big);
                int whiteColor = getResources().getColor(R.color.white);
                onlyText.setTextColor(whiteColor);
                onlyUnitText.setTextColor(whiteColor);
            }
        } else {
            onlyLayout.setBackgroundResource(R.mipmap.bg_lvbo_speed_blue);
            int blueColor = getResources().getColor(R.color.color_nav_blue_3364F5);
            onlyText.setTextColor(blueColor);
            onlyUnitText.setTextColor(blueColor);
        }
    }

    /**
     * 设置限速标签图标的可见性。
     *
     * @param visibility 可见性值，如 View.GONE、View.VISIBLE
     */
    public void setLimitTagVisibility(int visibility) {
        if (limitTagIcon != null) {
            limitTagIcon.setVisibility(visibility);
        }
    }

    /**
     * 预览场景：逐个显示并设置所有子 View 的默认值。
     */
    public void showDefaultViews() {
        // 距离
        if (distanceText != null) {
            // Preview values fill every view, including both the seconds and no-seconds text of
            // each direction, which live updates never show together.
            distanceText.setVisibility(View.VISIBLE);
            distanceText.setText("567");
        }
        if (distanceUnitText != null) {
            distanceUnitText.setVisibility(View.VISIBLE);
        }

        // 左转 - 图标可见，默认红色左转图标
        if (leftLightIcon != null) {
            leftLightIcon.setVisibility(View.VISIBLE);
            leftLightIcon.setImageResource(R.mipmap.icon_left_red_l);
        }
        if (leftLightSeconds != null) {
            leftLightSeconds.setVisibility(View.VISIBLE);
            leftLightSeconds.setText("66");
            leftLightSeconds.setTextColor(android.graphics.Color.parseColor("#F72D2D"));
        }
        if (leftLightNoSeconds != null) {
            leftLightNoSeconds.setVisibility(View.VISIBLE);
            leftLightNoSeconds.setText("等待");
            leftLightNoSeconds.setTextColor(android.graphics.Color.parseColor("#F72D2D"));
        }

        // 直行 - 图标可见，默认绿色直行箭头
        if (straightLightIcon != null) {
            straightLightIcon.setVisibility(View.VISIBLE);
            straightLightIcon.setImageResource(R.mipmap.icon_straight_green_l);
        }
        if (straightLightSeconds != null) {
            straightLightSeconds.setVisibility(View.VISIBLE);
            straightLightSeconds.setText("66");
            straightLightSeconds.setTextColor(android.graphics.Color.parseColor("#00B849"));
        }
        if (straightLightNoSeconds != null) {
            straightLightNoSeconds.setVisibility(View.VISIBLE);
            straightLightNoSeconds.setText("通行");
            straightLightNoSeconds.setTextColor(android.graphics.Color.parseColor("#00B849"));
        }

        // 速度提示图标
        if (speedTagIcon != null) {
            speedTagIcon.setVisibility(View.VISIBLE);
            speedTagIcon.setImageResource(R.mipmap.icon_speed_hold);
            speedTagIcon.setAlpha(1f);
            speedTagIcon.setTranslationX(0);
            // lastGuideState 1 makes the next real update treat the icon as shown: a shown state
            // swaps the image without sliding, a hidden state slides it out.
            lastGuideState = 1;
        }

        AppLog.logDebug(TAG, "显示所有子 View 并设置默认值完成");
    }

    public final void updateVoiceAndLimits(CrossTli crossTli) {

        TrafficEvent[] events = crossTli.events;
        List<Integer> mIcons = new ArrayList<>();
        // Limit icons are shown only for VIP users with at least one of the two voice settings on;
        // otherwise the slots are hidden and both limits keep the 0 set by updateLights.
        boolean foldedBroadcast = UserSettingsManager.getInstance().getSettings().getVoice().getElectronic_eye_broadcast() == 1;
        boolean speedBroadcast = UserSettingsManager.getInstance().getSettings().getVoice().getSafety_reminder() == 1;
        if (!(VipManager.getInstance().isVip() && (foldedBroadcast || speedBroadcast))) {
            // 非 VIP 或未开启播报，隐藏限速图标
            hideLimitIcons();
            // The mapper's enabled flag records whether limit icons were shown; flipping it hides
            // the window once, and later calls with the same state do not hide it again.
            if (SpeedLimitIconMapper.getInstance().enabled) {
                AppLog.logError("--dev--len<0 return:", "need post update");
                SpeedLimitIconMapper.getInstance().enabled = false;
                NavWindow.hideWindow();
            }
            lastLimitTagCount = 0;
            return;
        }
        // buildIcons returns icon resources in slot order; the limits below are set even when it
        // returns none.
        mIcons = SpeedLimitIconMapper.getInstance().buildIcons(crossTli);
        // 限制速度：取路口自带的 spdLimit
        if (crossTli.spdLimit > 0) {
            speedLimit = crossTli.spdLimit;
        }

        // 最近事件在 400 米内时使用事件自带的限速
        if (events != null && events.length > 0) {
            // Only the first event is checked. Example: a type 1, 2 or 3 event at 350 m with limit
            // 60 sets 60, while one at 450 m leaves trafficLimit at 0.
            TrafficEvent firstEvent = events[0];
            if ((firstEvent.type == 1 || firstEvent.type == 2 || firstEvent.type == 3)
                    && firstEvent.dist <= 400) {
                trafficLimit = firstEvent.spdLimit;
            }
        }

        if (!mIcons.isEmpty()) {
            boolean showLaneTag = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane() == 1;
            hideLimitIcons();
            limitIconLayout.setVisibility(View.VISIBLE);
            // The tag needs the lane setting on and a lane count above 0 in LaneIconHelper;
            // updateLanes sets that count through setLane, so running it earlier in a pass gives
            // the current count.
            if (showLaneTag && LaneIconHelper.getInstance().getLane() > 0) {
                limitTagIcon.setVisibility(View.VISIBLE);
            } else {
                limitTagIcon.setVisibility(GONE);
            }
            // 根据实际数量显示对应的 View
            for (int i = 0; i < mIcons.size() && i <= 2; i++) {
                limitIcons.get(i).setVisibility(View.VISIBLE);
                limitIcons.get(i).setBackgroundResource(mIcons.get(i));
            }
            // 限速标签数变化时需要更新
            int currentCount = mIcons.size();
            // The window is hidden when icons appear after none or when their count changes; e.g.
            // 2 last pass and 3 now triggers it, 3 and 3 does not.
            if (!SpeedLimitIconMapper.getInstance().enabled || lastLimitTagCount != currentCount) {
                AppLog.logError("--dev--len>0:", "need post update");
                SpeedLimitIconMapper.getInstance().enabled = true;
                NavWindow.hideWindow();
            }
            lastLimitTagCount = currentCount;
        } else {
            hideLimitIcons();
            if (SpeedLimitIconMapper.getInstance().enabled) {
                AppLog.logError("--dev--len<0:", "need post update");
                SpeedLimitIconMapper.getInstance().enabled = false;
                NavWindow.hideWindow();
            }
            lastLimitTagCount = 0;
        }
    }
}
