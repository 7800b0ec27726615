/*
 * Turns one crossing into a short list of drawable ids for the nav bar. buildIcons adds the
 * crossing's speed-limit sign, then one icon per event from eventIcon. Each icon goes through
 * addIcon, which drops 0, duplicates and anything beyond MAX_ICONS. Speed limits map only for
 * multiples of 10 from 20 to 120; any other value gives 0 and is skipped.
 */
package app.util;

import com.aldanix.light.LightConstant;
import com.aldanix.light.bean.CrossTli;
import com.aldanix.light.bean.TrafficEvent;
import com.mojoxing.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a crossing's speed limit and its camera / sign events to the icons of the nav bar's limit
 * row (NavBarView shows at most three).
 */
public final class SpeedLimitIconMapper {

    public static final int MAX_ICONS = 3;

    public static SpeedLimitIconMapper instance;

    /** Whether the nav bar currently shows limit icons; NavBarView keeps it. */
    public boolean enabled = false;

    public static synchronized SpeedLimitIconMapper getInstance() {
        if (instance == null) {
            instance = new SpeedLimitIconMapper();
        }
        return instance;
    }

    /**
     * Icons in order: the crossing's speed limit, then its events; no icon twice, at most
     * MAX_ICONS. Null gives an empty list.
     */
    public List<Integer> buildIcons(CrossTli crossTli) {
        List<Integer> icons = new ArrayList<>();
        if (crossTli == null) {
            return icons;
        }
        // The limit goes in first, so it takes the first slot whenever it has an icon. For
        // example, limit 60 with events fixed camera, fixed camera and accident area gives [limit
        // 60, speed camera, accident area], with the repeated camera dropped.
        addIcon(icons, speedLimitIcon(crossTli.spdLimit));
        if (crossTli.events != null) {
            for (TrafficEvent event : crossTli.events) {
                if (event != null) {
                    addIcon(icons, eventIcon(event));
                }
            }
        }
        return icons;
    }

    public static void addIcon(List<Integer> icons, int icon) {
        // 0 means no icon; once three icons are in, later ones are ignored.
        if (icon != 0 && icons.size() < MAX_ICONS && !icons.contains(icon)) {
            icons.add(icon);
        }
    }

    /**
     * 0 when the limit has no sign icon.
     */
    public static int speedLimitIcon(int limit) {
        // Only exact values map; for example, 65 or 0 returns 0.
        switch (limit) {
            case 20: return R.mipmap.icon_limit_speed_20;
            case 30: return R.mipmap.icon_limit_speed_30;
            case 40: return R.mipmap.icon_limit_speed_40;
            case 50: return R.mipmap.icon_limit_speed_50;
            case 60: return R.mipmap.icon_limit_speed_60;
            case 70: return R.mipmap.icon_limit_speed_70;
            case 80: return R.mipmap.icon_limit_speed_80;
            case 90: return R.mipmap.icon_limit_speed_90;
            case 100: return R.mipmap.icon_limit_speed_100;
            case 110: return R.mipmap.icon_limit_speed_110;
            case 120: return R.mipmap.icon_limit_speed_120;
            default: return 0;
        }
    }

    /**
     * Camera codes (1..32) and the two defined sign codes; 0 for anything else.
     */
    public static int eventIcon(TrafficEvent event) {
        int type = event.type;
        // The specific camera codes are tested before the range check, so they get their own icons
        // even if they fall inside that range.
        if (type == LightConstant.CAMERA_FIXED_SPEED) {
            return R.mipmap.icon_limit_camera_speed;
        }
        if (type == LightConstant.CAMERA_INTERVAL_SPEED_START || type == LightConstant.CAMERA_INTERVAL_SPEED_END) {
            return R.mipmap.icon_limit_camera_interval;
        }
        if (type >= LightConstant.CAMERA_MIN_VALUE && type <= LightConstant.CAMERA_MAX_VALUE) {
            return R.mipmap.icon_limit_camera;
        }
        if (type == LightConstant.TRAFFICSIGN_SPEED_LIMIT) {
            // A speed-limit sign uses its own spdLimit; when that equals the crossing's limit,
            // addIcon drops it as a duplicate.
            return speedLimitIcon(event.spdLimit);
        }
        if (type == LightConstant.TRAFFICSIGN_HIGH_ACCIDENT_AREA) {
            return R.mipmap.icon_limit_accident;
        }
        return 0;
    }
}
