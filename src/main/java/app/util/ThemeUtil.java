/*
 * Chooses between theme 1 (light) and 2 (dark) and applies it to float-window views. resolveTheme
 * maps the mode taken from settings: 3 uses a car broadcast theme once one is accepted, otherwise
 * cached sunrise and sunset or a 6:00–18:00 rule; 4 follows system night mode; any other mode is
 * returned as it is. sunTimes is filled by setSunTimes and is due for refresh when
 * shouldRequestSunTimes says so, and getDelayMsUntilNextBoundary gives the time until the next
 * day/night switch. applyTheme records the theme it applied, so isThemeChanged can detect a later
 * switch.
 */
package app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.TimeSyncData;

import app.guide.TrafficLightHelper;

import java.util.Calendar;

public class ThemeUtil {

    /**
     * Wall-clock milliseconds at which sunTimes was last accepted; shouldRequestSunTimes ages the
     * cache from this.
     */
    public static long sunTimesCacheTime = 0L;


    /**
     * Null until the first applyTheme, so isThemeChanged reports true before any view is styled.
     */
    public static Integer cachedTheme = null;

    public static int themeMode = 1;//主题模式 1=浅色
    /**
     * Set only by onNezaThemeBroadcastReceived and read only in mode 3.
     */
    public static boolean nezaThemeReceived = false;
    public static int currentTheme = 1;
    /**
     * Its sunrise and sunset are compared with System.currentTimeMillis() / 1000, so they are
     * handled as epoch seconds.
     */
    public static TimeSyncData sunTimes;

    public static void applyTheme(View root, int alphaVal) {
        applyTheme(root, alphaVal, false);
    }

    public static void applyTheme(View root, int alphaVal, boolean isBigFloatNav) {
        if (root == null) {
            return;
        }
        // Recorded before styling, so isThemeChanged compares against the theme this call applied.
        cachedTheme = resolveTheme();
        ImageView silentIcon = root.findViewById(R.id.iv_hide_enter);
        if (silentIcon != null) {
            silentIcon.setImageResource(R.mipmap.ic_launcher_circle);
        }
        // alphaVal is scaled from a 0–100 range: 40 gives 102, 200 gives 510 clamped to 255, and a
        // negative value clamps to 0.
        int alpha = Math.max(0, Math.min(255, (int) (alphaVal * 2.55f)));
        View nav = root.findViewById(R.id.rl_root);
        if (nav != null) {
            // With lanes enabled in settings and either a lane present or big mode, and not big
            // mode while LaneIconHelper is active, the drawable without the big suffix is used;
            // otherwise the big one.
            if (UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane() == 1 && (LaneIconHelper.getInstance().getLane() > 0 || isBigFloatNav) && !(isBigFloatNav && LaneIconHelper.getInstance().active)) {
                setNavBackground(nav, false);
            } else {
                setNavBackground(nav, true);
            }
            if (nav.getBackground() != null) {
                // mutate keeps the alpha change on this view's drawable instead of the state
                // shared by other views using the same resource.
                nav.getBackground().mutate().setAlpha(alpha);
            }
        } else {
            AppLog.logWarn("ThemeUtil", "applyThemeToNav: 未找到 ll_nav_bar，无法更新背景");
        }

        TextView textDistance = root.findViewById(R.id.tv_distance);
        TextView textDistanceUnit = root.findViewById(R.id.tv_distance_unit);
        int textColor;
        if (isLightTheme()) {
            textColor = 0xFF000000;//黑色
        } else {
            textColor = 0xFFFFFFFF;//白色
        }
        if (textDistance != null) {
            textDistance.setTextColor(textColor);
        }
        if (textDistanceUnit != null) {
            textDistanceUnit.setTextColor(textColor);
        }
        //大浮窗红绿灯颜色刷新单独处理
        if (isBigFloatNav) {
            // In big mode the left-turn seconds use the red colors and straight-ahead the green;
            // index 0 is for the light theme and 1 for dark.
            TextView tvLeftLightSeconds = root.findViewById(R.id.tv_left_light_seconds);
            TextView tvStraightLightSeconds = root.findViewById(R.id.tv_straight_light_seconds);
            if (isLightTheme()) {
                tvLeftLightSeconds.setTextColor(TrafficLightHelper.redColors[0]);
                tvStraightLightSeconds.setTextColor(TrafficLightHelper.greenColors[0]);
            } else {
                tvLeftLightSeconds.setTextColor(TrafficLightHelper.redColors[1]);
                tvStraightLightSeconds.setTextColor(TrafficLightHelper.greenColors[1]);
            }
        }
    }



    public static int resolveTheme() {
        // 主题模式 3：已收到车机广播时用广播主题，否则按日出日落或 6:00-18:00 规则
        if (themeMode == 3) {
            return nezaThemeReceived ? currentTheme : resolveDefaultTheme();
        }

        // 主题模式 4=跟随系统
        if (themeMode == 4) {
            return NightModeHelper.INSTANCE.isNightMode() ? 2 : 1;
        } else {
            // Modes 1 and 2 pass through; any value other than 1 makes isLightTheme false.
            return themeMode;
        }
    }

    /**
     * 计算下一次日出日落边界的延迟（毫秒）。
     * 有日出日落缓存时：返回到下一次日出或日落的毫秒数；否则：返回到下一次 6:00 或 18:00 的毫秒数。
     */
    public static long getDelayMsUntilNextBoundary() {
        long delayMs;
        String mode;
        long boundarySec;
        String logMsg;
        if (hasSunTimes()) {
            long now = System.currentTimeMillis() / 1000L;
            long sunrise = sunTimes.getSunrise();
            long sunset = sunTimes.getSunset();
            // Before sunrise the target is sunrise, before sunset it is sunset, and after sunset
            // tomorrow's sunrise is estimated as today's plus 86,400 seconds.
            if (now < sunrise) {
                boundarySec = sunrise;
                mode = "sunrise";
            } else if (now < sunset) {
                boundarySec = sunset;
                mode = "sunset";
            } else {
                boundarySec = sunrise + 86400L;
                mode = "sunrise(next day)";
            }
            delayMs = (boundarySec - now) * 1000L;
            // A cache from an earlier day can leave the boundary in the past; a delay of zero or
            // less is replaced by a 60-second recheck.
            if (delayMs <= 0L) {
                delayMs = 60000L;
            }
            logMsg = "getDelayMsUntilNextThemeBoundary: dynamic, boundary=" + mode + ", boundarySec=" + boundarySec;
        } else {
            Calendar cal = Calendar.getInstance();
            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);
            int s = cal.get(Calendar.SECOND);
            int ms = cal.get(Calendar.MILLISECOND);
            int dayMs = h * 3600000 + m * 60000 + s * 1000 + ms;
            // At 17:30:00.000 the target is 18, so the delay is 64,800,000 − 63,000,000 =
            // 1,800,000 ms; at 20:00 the target is 6, 21,600,000 − 72,000,000 is negative, and
            // adding a day gives 36,000,000 ms.
            int targetH = (h >= 6 && h < 18) ? 18 : 6;
            delayMs = (long) targetH * 3600000 - dayMs;
            if (delayMs <= 0L) {
                delayMs += 86400000L;
            }
            logMsg = "getDelayMsUntilNextThemeBoundary: 6:00-18:00, targetHour=" + targetH;
        }
        AppLog.logDebug("ThemeUtil", logMsg + ", delayMs=" + delayMs);
        return delayMs;
    }

    public static boolean hasSunTimes() {
        // Requires both values to be positive, the same test setSunTimes applies before accepting
        // data.
        return sunTimes != null && sunTimes.getSunrise() > 0L && sunTimes.getSunset() > 0L;
    }

    public static void applyBackgroundTheme() {
        // Only copies the setting into themeMode; views change on the next applyTheme.
        int backgroundMode = UserSettingsManager.getInstance().getSettings().getFloat_win().getBackground();
        setThemeMode(backgroundMode);
    }



    public static void setNavBackground(View nav, boolean isBigFloatNav) {
        int res;
        if (isLightTheme()) {
            res = isBigFloatNav ? R.drawable.bg_float_nav_l_big : R.drawable.bg_float_nav_l;
        } else {
            res = isBigFloatNav ? R.drawable.bg_float_nav_n_big : R.drawable.bg_float_nav_n;
        }
        nav.setBackgroundResource(res);
    }

    /** 当前是否为自动主题模式（themeMode == 3）。 */
    public static boolean isThemeModeAuto() {
        return themeMode == 3;
    }

    /** 当前解析结果是否为浅色主题（resolveTheme() == 1）。 */
    public static boolean isLightTheme() {
        return resolveTheme() == 1;
    }

    /** 与上次 applyTheme 时相比主题是否已变化。 */
    public static boolean isThemeChanged() {
        if (cachedTheme == null) {
            return true;
        }
        // The Integer is unboxed against the int, so the themes compare by value.
        return cachedTheme != resolveTheme();
    }

    /**
     * 当前是否已收到汽车系统夜晚模式的广播
     * @return if received, true; else, false
     */
    public static boolean isNezaThemeReceived() {
        return nezaThemeReceived;
    }

    /**
     * 收到汽车系统夜晚模式广播后，更新 nezaThemeReceived 和 currentTheme。
     */
    public static void onNezaThemeBroadcastReceived() {
        // Broadcasts are ignored until the car type is recognized; once accepted, nothing in this
        // class clears nezaThemeReceived.
        if (!CarTypeUtil.INSTANCE.isCarRecognized()) {
            return;
        }
        boolean isNight = CarTypeUtil.INSTANCE.isNightTheme();
        nezaThemeReceived = true;
        currentTheme = isNight ? 2 : 1;
        AppLog.logDebug("ThemeUtil", "onNezaThemeBroadcastReceived: isNight=" + isNight + ", theme=" + currentTheme);
    }

    /**
     * 主题模式 3 时，在未收到汽车广播前按日出日落或 6:00–18:00 规则返回默认主题（1=浅色 2=深色）。
     */
    public static int resolveDefaultTheme() {
        if (hasSunTimes()) {
            long now = System.currentTimeMillis() / 1000L;
            long sunrise = sunTimes.getSunrise();
            long sunset = sunTimes.getSunset();
            // The day window is half-open, so exactly at sunset the theme is already dark.
            boolean isDayTime = now >= sunrise && now < sunset;
            return isDayTime ? 1 : 2;
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean isDayTheme = hour >= 6 && hour < 18;
        return isDayTheme ? 1 : 2;
    }

    public static void setSunTimes(TimeSyncData data) {
        String message;
        // Invalid data leaves the previous cache and its time unchanged, so shouldRequestSunTimes
        // keeps giving the same answer.
        if (data != null && data.getSunrise() > 0L && data.getSunset() > 0L) {
            sunTimes = data;
            sunTimesCacheTime = System.currentTimeMillis();
            message = "setSunriseSunsetCache: sunrise=" + data.getSunrise() + ", sunset=" + data.getSunset()
                    + ", cacheTimeMs=" + sunTimesCacheTime;
        } else {
            long sunrise = (data != null ? data.getSunrise() : -1L);
            long sunset = (data != null ? data.getSunset() : -1L);
            message = "setSunriseSunsetCache: ignore invalid data, data=" + (data != null) + ", sunrise=" + sunrise
                    + ", sunset=" + sunset;
        }
        AppLog.logDebug("ThemeUtil", message);

    }

    public static void setThemeMode(int mode) {
        themeMode = mode;
    }

    public static boolean shouldRequestSunTimes() {
        long now = System.currentTimeMillis();
        if (sunTimes == null) {
            AppLog.logDebug("ThemeUtil", "shouldRequestSunriseSunset: true (no cache)");
            return true;
        }
        // True once the cache is older than 24 hours (86,400,000 ms); that case is not logged.
        return now - sunTimesCacheTime > 86400000L;
    }


}
