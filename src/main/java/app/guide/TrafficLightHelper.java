/*
 * Keeps the latest traffic-light, guide and GW snapshots in static fields and turns light phases
 * into display text, colours, icons and voice keys. A main-looper handler polls LightController
 * every 500 ms, stores the results and pushes them to NavWindow; each guide update can also
 * re-fetch GW info and queue a TTS prompt. Colour, icon and countdown logic share one rule: show
 * the current state unless it is missing or ended, then the next state, else nothing. Fonts load
 * lazily from assets and stay null when loading fails.
 */
package app.guide;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.light.LightConstant;
import com.aldanix.light.bean.CrossTli;
import com.aldanix.light.bean.GWInfoResult;
import com.aldanix.light.bean.GuideInfoResult;
import com.aldanix.light.bean.LightInfoResult;
import com.aldanix.light.bean.LightPhase;
import com.aldanix.nav.feature.floating.NavBarView;

import app.light.CrossTliHelper;
import app.light.LightController;
import app.util.UserSettingsManager;
import app.util.AppContext;
import app.util.AudioUtil;
import app.util.ThreadUtils;
import app.util.AppLog;
import app.util.ThemeUtil;

public class TrafficLightHelper {

    /**
     * Latest snapshots, replaced on every poll; all access here runs on the main looper through
     * pollHandler, so readers elsewhere see whatever the last tick stored.
     */
    public static LightInfoResult lightInfo;
    public static GuideInfoResult guideInfo;
    public static GWInfoResult gwInfo;
    public static boolean wasShown = false;


    public static final int[] redColors = {
            Color.parseColor("#F72D2D"),
            Color.parseColor("#FFF2F2")
    };
    public static final int[] greenColors = {
            Color.parseColor("#00B849"),
            Color.parseColor("#E6FFF0")
    };
    public static final int[] yellowColors = {
            Color.parseColor("#E8831E"),
            Color.parseColor("#FFB70F")
    };

    /**
     * Counts poll ticks; it only throttles logging and is reset to 0 once it reaches 12000.
     */
    public static int tickCount = 0;

    public static float lastValue = -1.0F;

    /** NavWindow: the nav bar's reserved width the window was last built for */
    public static float lastReservedWidth;

    public static int getTickCount() {
        return tickCount;
    }

    /**
     * Stores and echoes back the new value, so callers can reset and read in one call.
     */
    public static int setTickCount(int tickCount) {
        TrafficLightHelper.tickCount = tickCount;
        return tickCount;
    }

    /**
     * Post-increment: returns the count before this tick, so callers that need the new value read
     * getTickCount() afterwards.
     */
    public static int nextTick() {
        return tickCount++;
    }

    /**
     * Unknown states give an empty string; getCountdownText uses this text for phases with no end
     * time and for the no-state case.
     */
    public static String getStateText(int state) {
        switch (state) {
            case LightConstant.LIGHT_STATE_RED:
                return "等待";
            case LightConstant.LIGHT_STATE_GREEN:
                return "通行";
            case LightConstant.LIGHT_STATE_YELLOW:
                return "注意";
            case LightConstant.LIGHT_STATE_FLASH_YELLOW:
                return "黄闪";
            default:
                return "";
        }
    }


    /**
     * Lazy load; because a failed load leaves the field null, every later call tries loading the
     * asset again.
     */
    public static Typeface getCustomTypeface() {
        if (customTypeface == null) {
            loadCustomTypeface();
        }
        return customTypeface;
    }

    public static Typeface customTypeface;

    public static Typeface lvboTypeface;


    // Maps a TTS message to its voice resource key; unknown messages map to an empty key.
    public static String toVoiceKey(String key){
        // This default survives only for the "voice_set_tip" case itself, since every other branch
        // overwrites it.
        String value="voice_set_tip";
        switch (key){
            case "噔噔，请起步":
                value="voice_deng_go";
                break;
            case "当前车速已无法过灯，请减速等灯":
                value="voice_cur_speed_slow_down_deng";
                break;
            case "请减速等灯":
                value="voice_speed_down_deng";
                break;
            case "噔噔":
                value="voice_deng";
                break;
            case "请起步":
                value="voice_go";
                break;
            case "路口绿灯可过":
                value="voice_light_green_go";
                break;
            case "噔噔，左转请起步":
                value="voice_deng_left_go";
                break;
            case "voice_set_tip":
                break;
            case "左转请起步":
                value="voice_left_go";
                break;

            default:
                value="";
                break;
        }
        AppLog.logError("--jdoe--formatvalue:",value);
        return value;
    }


    /**
     * Returns 0 (a fully transparent ARGB int) for a null phase or when neither state is showable.
     */
    public static int getPhaseColor(LightPhase phase, long currentTime, boolean forceDayMode) {
        if (phase == null) return 0;


        // The passed flag can only turn day colours on; the global theme check can also turn
        // them on.
        boolean dayMode = forceDayMode || isDayMode();

        // Use the current state unless it has expired, then fall back to the next state.
        int stateToShow = phase.curState;
        // An end time of 0 means open-ended and never expires. Example: cur red ending at 1000,
        // now 1200, next green ending 5000, so green is shown.
        if (stateToShow <= 0 || (phase.curEndTime != 0 && phase.curEndTime <= currentTime)) {

            stateToShow = phase.nextState;
            if (stateToShow <= 0 || (phase.nextEndTime != 0 && phase.nextEndTime <= currentTime)) {
                stateToShow = 0;
            }
        }

        switch (stateToShow) {
            case LightConstant.LIGHT_STATE_RED:
                // Index 0 of each colour pair is used in day mode and index 1 otherwise.
                return dayMode ? redColors[0] : redColors[1];
            case LightConstant.LIGHT_STATE_GREEN:
                return dayMode ? greenColors[0] : greenColors[1];
            case LightConstant.LIGHT_STATE_YELLOW:
            case LightConstant.LIGHT_STATE_FLASH_YELLOW:
                return dayMode ? yellowColors[0] : yellowColors[1];
            default:
                return 0;
        }
    }

    /**
     * Same current-then-next fallback as getPhaseColor; a result of 0 means no icon.
     */
    public static int getPhaseIcon(LightPhase phase, long currentTime) {
        if (phase == null) return 0;

        int stateToShow = phase.curState;
        if (stateToShow <= 0 || (phase.curEndTime != 0 && phase.curEndTime <= currentTime)) {
            stateToShow = phase.nextState;
            if (stateToShow <= 0 || (phase.nextEndTime != 0 && phase.nextEndTime <= currentTime)) {
                stateToShow = 0;
            }
        }

        int flowDir = phase.flowDir;

        // Only left and straight flows have icons; any other flow direction, or a state outside
        // red, green and yellow, falls through to 0.
        if (flowDir == LightConstant.FLOW_DIR_LEFT) {
            switch (stateToShow) {
                case LightConstant.LIGHT_STATE_RED:
                    return TrafficLightHelper.isDayMode()?
                            R.mipmap.icon_left_red_l :R.mipmap.icon_left_red_l;
                case LightConstant.LIGHT_STATE_GREEN:
                    return isDayMode()?
                    R.mipmap.icon_left_green_l :R.mipmap.icon_left_green_l;
                case LightConstant.LIGHT_STATE_YELLOW:
                case LightConstant.LIGHT_STATE_FLASH_YELLOW:
                    return isDayMode()?
                            R.mipmap.icon_left_yellow_l :R.mipmap.icon_left_yellow_l;

            }
        } else if (flowDir == LightConstant.FLOW_DIR_STRAIGHT) {
            switch (stateToShow) {
                case LightConstant.LIGHT_STATE_RED:
                    return TrafficLightHelper.isDayMode()?
                            R.mipmap.icon_straight_red_l :R.mipmap.icon_straight_red_l;
                case LightConstant.LIGHT_STATE_GREEN:
                    return TrafficLightHelper.isDayMode()?
                            R.mipmap.icon_straight_green_l : R.mipmap.icon_straight_green_l;
                case LightConstant.LIGHT_STATE_YELLOW:
                case LightConstant.LIGHT_STATE_FLASH_YELLOW:
                    return isDayMode()?
                        R.mipmap.icon_straight_yellow_l :R.mipmap.icon_straight_yellow_l;
            }
        }

        return 0;
    }


    /**
     * Gives a seconds countdown for a timed state, the state text for an open-ended one, and
     * getStateText(0) when neither state is showable.
     */
    public static String getCountdownText(LightPhase phase, long currentTime) {
        if (phase == null) return "";

        int stateToShow = phase.curState;
        long endTime = phase.curEndTime;

        if (stateToShow <= 0 || (endTime != 0 && endTime <= currentTime)) {
            stateToShow = phase.nextState;
            endTime = phase.nextEndTime;
            if (stateToShow <= 0 || (endTime != 0 && endTime <= currentTime)) {
                return getStateText(0);
            }
        }

        // Open-ended state: show its text instead of a number.
        if (endTime == 0) {
            return getStateText(stateToShow);
        }
        // Remaining seconds, rounded up.
        long diffMs = endTime - currentTime;
        // Ceiling division: 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1, exactly 1000 ms gives
        // 1.
        int seconds = Math.max(0, (int) ((diffMs + 999) / 1000));
        return String.valueOf(seconds);
    }


    /**
     * Same lazy, retry-on-null pattern as getCustomTypeface, but inlined with a different asset.
     */
    public static Typeface getLvboTypeface() {
        if (lvboTypeface == null) {
            try {
                lvboTypeface = Typeface.createFromAsset(
                        AppContext.getContext().getAssets(),
                        "Simp-SourceHanSansSC-Medium.otf"
                );
            } catch (Exception e) {
                AppLog.logError("nav_data", "initCustomLvboTypeface: " + e.getMessage());
                lvboTypeface = null;
            }
        }
        return lvboTypeface;
    }

    /**
     * On failure the field is reset to null, so applyCustomTypeface silently leaves the views'
     * fonts unchanged.
     */
    public static void loadCustomTypeface() {
        try {
            customTypeface = Typeface.createFromAsset(
                    AppContext.getContext().getAssets(),
                    "font.ttf"
            );
        } catch (Exception e) {
            AppLog.logError("nav_data", "initCustomTypeface: " + e.getMessage());
            customTypeface = null;
        }
    }

    public static boolean isDayMode() {
        return ThemeUtil.isLightTheme();
    }

    /**
     * Placeholder guide result with status 0, guideState 5 and no TTS text.
     */
    public static GuideInfoResult defaultGuideInfo() {
        GuideInfoResult guideInfo = new GuideInfoResult();
        guideInfo.status = 0;
        guideInfo.guideState = 5;
        guideInfo.ttsMsg = "";
        return guideInfo;
    }

    /**
     * Stores and forwards to NavWindow together so the window never lags the field.
     */
    public static void setGwInfo(GWInfoResult gwInfo) {
        TrafficLightHelper.gwInfo = gwInfo;
        NavWindow.updateGwInfo(gwInfo);
    }

    /**
     * Null input clears GW info but is not forwarded to NavWindow.updateGuideInfo.
     */
    public static void updateGuideInfo(GuideInfoResult guideInfo) {
        TrafficLightHelper.guideInfo = guideInfo;
        if (guideInfo != null) {
            // Element 1 of the decoded guide state selects whether GW info is fetched fresh from
            // LightController or cleared.
            setGwInfo(NavBarView.decodeGuideState( guideInfo.guideState)[1] == 1 ? LightController.getGwInfo() : null);
            NavWindow.updateGuideInfo(guideInfo);
            int mute = UserSettingsManager.getInstance().getSettings().getVoice().getMute();
            // The TTS message is spoken only when the voice settings report mute == 1; speakTts
            // also skips empty messages.
            if (mute == 1) {
                TrafficLightHelper.speakTts(guideInfo.ttsMsg);
            }

        } else {
            setGwInfo(null);
        }

    }

    /**
     * One crossing at dist 6666 with two phases of flowDir 1 and 2, each ending 166 s after the
     * build time.
     */
    public static LightInfoResult buildTestLightInfo() {
        LightInfoResult info = new LightInfoResult();

        CrossTli[] crossTlis = new CrossTli[1];
        info.crossTlis = crossTlis;

        CrossTli tli = new CrossTli();
        crossTlis[0] = tli;
        tli.lightType = 1;
        tli.lat = 1;
        tli.lon = 1;
        tli.dist = 6666;

        LightPhase p1 = new LightPhase();
        p1.flowDir = 1;
        p1.curState = 1;
        p1.curEndTime = System.currentTimeMillis() +  166000;

        LightPhase p2 = new LightPhase();
        p2.flowDir = 2;
        p2.curState = 2;
        p2.curEndTime = System.currentTimeMillis() + 166000;

        tli.phases = new LightPhase[]{p1, p2};

        return info;
    }

    /**
     * Unlike setLightInfo, this also pushes the result to NavWindow.
     */
    public static void updateLightInfo(LightInfoResult info) {
        TrafficLightHelper.lightInfo = info;
        NavWindow.updateLightInfo(info);
    }

    /**
     * Stores only; NavWindow and GW info are left untouched, so use updateGuideInfo when the
     * display must change.
     */
    public static void setGuideInfo(GuideInfoResult guideInfo) {
        TrafficLightHelper.guideInfo = guideInfo;
    }

    public static void setLightInfo(LightInfoResult lightInfo) {
        TrafficLightHelper.lightInfo = lightInfo;
    }

    /**
     * Either view may be null; nothing changes when the font could not be loaded.
     */
    public static void applyCustomTypeface(TextView leftSeconds, TextView straightSeconds) {
        Typeface typeface = getCustomTypeface();
        if (typeface != null) {
            if (leftSeconds != null) leftSeconds.setTypeface(typeface);
            if (straightSeconds != null) straightSeconds.setTypeface(typeface);
        }
    }

    public static void applyLvboTypeface(TextView textView) {

        Typeface typeface = getLvboTypeface();
        if (typeface != null && textView != null) {
            textView.setTypeface(typeface);
        }
    }


    /**
     * Posting to the main handler makes AudioUtil.speak run on the main thread even when called
     * from elsewhere; null or empty text is dropped.
     */
    public static void speakTts(String text) {
        if (TextUtils.isEmpty(text)) return;
        Handler handler = ThreadUtils.getMainHandler();
        handler.post(() -> {
            AudioUtil.speak(text);
        });
    }

    // ================= 轮询 =================

    public static final Handler pollHandler = new Handler(Looper.getMainLooper()) {
        // Each message 1 does one fetch-store-reschedule cycle, so polling continues only as long
        // as every cycle reaches scheduleNextPoll.
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    LightInfoResult result = LightController.getLightInfo();
                    nextTick();
                    // At the 500 ms cadence this logs about every 30 s, and the 12000 wrap comes
                    // after at least 100 minutes.
                    if (TrafficLightHelper.getTickCount() % 60 == 0) {
                        AppLog.logInfo("nav_data", "light info: status:" + result.status + " isValid:" + CrossTliHelper.hasActivePhaseFromInfo(result));
                    }
                    // Wrap the tick counter to keep it bounded.
                    if (TrafficLightHelper.getTickCount() >= 12000) {
                        TrafficLightHelper.setTickCount(0);
                    }
                    updateLightInfo(result);
                    updateGuideInfo(LightController.getGuideInfo());
                    // Removing pending messages before queueing keeps at most one poll in flight,
                    // even if scheduleNextPoll was also called from outside.
                    cancelPoll();
                    scheduleNextPoll();
                }
            } catch (Exception e) {
                AppLog.logError("nav_data", "handler e = " + e);
                // Any failure hides the window but still reschedules, so polling resumes and the
                // window can be shown again on a later good tick.
                NavWindow.hideWindow();
                cancelPoll();
                scheduleNextPoll();
                e.printStackTrace();
            }
        }
    };
    /**
     * Cleared by every scheduleNextPoll.
     */
    public static boolean pollPaused = false;

    public static void scheduleNextPoll() {
        // Clears the paused flag, then queues poll message 1 to run 500 ms later.
        pollPaused = false;
        pollHandler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Drops every queued poll; polling stays stopped until scheduleNextPoll runs again.
     */
    public static void cancelPoll() {
        pollHandler.removeMessages(1);
    }

}
