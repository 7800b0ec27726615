/*
 * Wraps the native light engine in static methods that lock on the class. startSdk initialises the
 * engine once, uses sdkStartTime as the running flag, pushes the saved config and starts system
 * GPS, then reschedules TrafficLightHelper polling; stopSdk reverses these steps. The config
 * setters always store their value in the shared JsonObject but push it only while the engine
 * runs, so values set before start apply at the next start. getLightInfo hands the latest
 * GpsLocator fix to the engine before reading, so every poll sees a current position.
 */
package app.light;

import android.content.Context;
import android.location.Location;

import com.aldanix.light.LightConstant;
import com.aldanix.light.LightHandler;
import com.aldanix.light.NativeUtils;
import com.aldanix.light.bean.GWInfoResult;
import com.aldanix.light.bean.GuideInfoResult;
import com.aldanix.light.bean.LightInfoResult;
import com.google.gson.JsonObject;

import java.io.File;

import app.guide.TrafficLightHelper;
import app.location.GpsLocator;
import app.util.AppContext;
import app.util.AppLog;

/**
 * 红绿灯引擎（LightHandler）的启停、定位输入、配置与结果读取。
 * Fixes reach the engine in the units it takes: lon/lat degrees x 1e6, speed km/h, angle degrees,
 * accuracy and altitude metres, time epoch ms.
 */
public class LightController {

    private static final String TAG = "LightController";

    /** 引擎本次启动的时间（ms），未启动时为 0 */
    public static long sdkStartTime = 0L;

    /** 设置项，引擎启动时和每次改动时整体下发（nativeSetJsonCfg） */
    private static final JsonObject config = new JsonObject();

    /** 已交给引擎的最后一个定位 */
    private static Location lastFed = null;

    public static synchronized void startSdk() {
        // A sdkStartTime of 0 means not running; a repeat call skips init and only restarts
        // polling.
        if (sdkStartTime == 0L) {
            Context context = AppContext.getContext();
            boolean ok = LightHandler.getInstance().nativeInit(NativeUtils.getAppDataDir(context), 0L,
                    LightConstant.COORD_TYPE_WGS84, "");
            AppLog.logInfo(TAG, "startSdk: init " + ok + ", version " + LightHandler.getInstance().nativeGetVersion());
            if (!ok) {
                // After a failed init sdkStartTime stays 0 and no poll is scheduled, so a later
                // call tries init again.
                return;
            }
            sdkStartTime = System.currentTimeMillis();
            // Cleared so the first fix after a restart is fed even if it is the same object fed
            // before the stop.
            lastFed = null;
            pushConfig();
            GpsLocator.initSystemGps();
        }
        // 已启动时只恢复轮询
        TrafficLightHelper.cancelPoll();
        TrafficLightHelper.scheduleNextPoll();
    }

    public static synchronized void stopSdk() {
        AppLog.logInfo(TAG, "stopSdk");
        // Polling stops even when the engine never started.
        TrafficLightHelper.cancelPoll();
        if (sdkStartTime == 0L) {
            return;
        }
        GpsLocator.stopSystemGps();
        LightHandler.getInstance().nativeDestroy();
        sdkStartTime = 0L;
    }

    /** 强制升级：停止引擎 */
    public static void onForceUpgrade() {
        AppLog.logInfo(TAG, "onForceUpgrade");
        stopSdk();
    }

    /** 引擎日志目录 */
    public static File getLogDir() {
        return new File(NativeUtils.getAppDataDir(AppContext.getContext()), "log");
    }

    public static LightInfoResult getLightInfo() {
        feedLocation(GpsLocator.getLocation());
        // Light info reflects the fix just fed; getGuideInfo and getGwInfo feed nothing and read
        // what the engine already has.
        return LightHandler.getInstance().nativeGetLightInfo();
    }

    public static GuideInfoResult getGuideInfo() {
        return LightHandler.getInstance().nativeGetGuideInfo();
    }

    public static GWInfoResult getGwInfo() {
        return LightHandler.getInstance().nativeGetGWInfo();
    }

    /** 电子眼播报 1 开 0 关 */
    public static void setCameraEnabled(int enabled) {
        setConfig("camera", enabled);
    }

    /** 安全提醒 1 开 0 关 */
    public static void setSafeAlert(int enabled) {
        setConfig("safe_alert", enabled);
    }

    /** 绿波 1 开 0 关 */
    public static void setLvboOpen(int open) {
        setConfig("green_wave", open);
    }

    /** 播报等级，-1 为静音 */
    public static void setTtsLevel(int level) {
        setConfig("tts_level", level);
    }

    private static synchronized void setConfig(String key, int value) {
        // addProperty replaces any earlier value under the key, so the object holds one value per
        // setting.
        config.addProperty(key, value);
        if (sdkStartTime != 0L) {
            pushConfig();
        }
    }

    /**
     * Not synchronized itself; both callers, startSdk and setConfig, already hold the class lock.
     */
    private static void pushConfig() {
        LightHandler.getInstance().nativeSetJsonCfg(config.toString());
    }

    /** GpsLocator 的新定位交给引擎 */
    private static synchronized void feedLocation(Location location) {
        // Compares by reference: the same Location object is never fed twice, but a new object
        // with equal values is.
        if (location == null || location == lastFed || sdkStartTime == 0L) {
            return;
        }
        lastFed = location;
        // Example: longitude 116.397128 becomes 116397128, a speed of 10 m/s becomes 36 km/h, and
        // a bearing of 89.6 rounds to 90.
        LightHandler.getInstance().nativeUpdateGeoPos(location.getTime(),
                (int) Math.round(location.getLongitude() * 1e6), (int) Math.round(location.getLatitude() * 1e6),
                (int) Math.round(location.getSpeed() * 3.6), Math.round(location.getBearing()),
                Math.round(location.getAccuracy()), (int) Math.round(location.getAltitude()));
    }
}
