/*
 * Static device helpers kept in shared fields: display enumeration, channel lookup, a
 * server-aligned clock, device ids, model, SDK and screen strings, and screen-density scaling. The
 * clock keeps the server time from syncServerTime together with the elapsed-realtime reading taken
 * at that moment, and getCurrentTime picks between the wall clock and a time computed from those
 * two. Screen strings and density values are cached in static fields after their first
 * computation. applyDensity rewrites display metrics to a 1080-pixel-wide baseline, and only for
 * channel 1008.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.meituan.android.walle.WalleChannelReader;

import java.util.Random;

public class DeviceInfo {

    // 设备信息缓存（延迟初始化）
    public static float density = -1;
    /**
     * density and densityDpi start at -1 and then hold the last applied scaling, which
     * applyDensity compares against to skip repeat work.
     */
    public static int densityDpi = -1;
    public static String screenSize = null;
    public static String screenDpi = null;

    // 服务器时间相关
    public static volatile boolean timeSynced = false;
    /**
     * serverTimeBase is in milliseconds; 0 means no server time has been received.
     */
    public static volatile long serverTimeBase = 0;
    public static volatile long elapsedTimeBase = 0;


    public static Display[] getDisplays(Context context) {

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Logs every display found and, while the stored count under screen_num_has_submit is
        // still negative (default -1), reports the display list through ScreenUtil.
        Display[] displays = displayManager.getDisplays();
        Log.e("DisplayHelper", "displays-" + displays.length);
        int[] displayIds = new int[displays.length];
        for (int i = 0; i < displays.length; i++) {
            displayIds[i] = displays[i].getDisplayId();
            AppLog.logError("screenHelper","发现显示设备: id=" + displayIds[i] + " name=" + displays[i].getName() + " width=" + displays[i].getWidth() + " height=" + displays[i].getHeight());
        }
        int num = app.util.SpHelper.getInt("display", "screen_num_has_submit", -1);
        if (num < 0) {
            ScreenUtil.reportDeviceInfo(displays);
        }
        return displays;
    }

    /**
     * 获取渠道
     * @return 渠道
     */
    public static String getChannel2() {
        String channel = "1000";
        try {
            // Falls back to "1000" when the reader finds no channel or throws.
            channel = WalleChannelReader.getChannel(AppContext.getContext(), "1000");
        } catch (Exception e) {
            AppLog.logError("DeviceUtil", "getChannel() e: " + e.toString());
        }
        return channel;
    }






    // ==================== 时间相关方法 ====================


    /**
     * 同步服务器时间
     *
     * @param serverTime 服务器时间戳（秒）
     */
    public static synchronized void syncServerTime(long serverTime) {
        // Converts seconds to milliseconds and pairs the value with the elapsed-realtime reading,
        // which keeps counting while the device sleeps. Example: 1000 s gives a base of 1000000
        // ms.
        serverTimeBase = serverTime * 1000L;
        elapsedTimeBase = DeviceInfo.getElapsedRealtime();
    }

    /**
     * 获取当前服务器时间
     *
     * @return 当前时间戳（毫秒）
     */
    public static synchronized long getCurrentTime() {
        long ct = System.currentTimeMillis();
        // Once synced, a wall clock a minute or more away from the server base is replaced by
        // computeTime. Before sync, a wall clock within a minute of a received base marks the
        // clock as synced and is kept; otherwise the fixed server base is returned.
        if (timeSynced && Math.abs(ct - serverTimeBase) >= 60000) {    //60s
            ct = computeTime();
        } else if (!timeSynced && serverTimeBase != 0) {
            if (Math.abs(ct - serverTimeBase) < 60000) {    //60s
                timeSynced = true;
            } else {
                ct = serverTimeBase;
            }
        }
        return ct;
    }

    public static long computeTime() {
        long now = DeviceInfo.getElapsedRealtime();
        long base = getElapsedTimeBase();
        long serverTime = getServerTimeBase();
        // Elapsed time since the sync plus the server base. Example: base 5000, now 65000, server
        // 1000000 gives 1060000. A zero reading or a clock earlier than the base returns 0.
        return (now > 0 && base > 0 && now >= base) ? (now - base + serverTime) : 0;
    }

    public static synchronized long getServerTimeBase() {
        return serverTimeBase;
    }

    public static synchronized long getElapsedTimeBase() {
        return elapsedTimeBase;
    }

    public static long getDeviceId2() {
        // A server-issued id stored in preferences wins; 0 means none was stored, so the locally
        // made id is used.
        long deviceId = getServiceDeviceId();
        if (deviceId == 0) {
            deviceId = getLocalDeviceId();
        }
        AppLog.logDebug("DeviceUtil", "getDeviceIdWrap() called deviceId: " + deviceId);
        return deviceId;
    }

    public static String getAppVersionName() {
        try {
            PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getLocalDeviceId() {
        // A cached non-zero id is returned at once, so the ANDROID_ID lookup and any random id
        // happen only until one value is stored.
        long deviceId = SpHelper.getLong("device", "device_id_local", 0L);
        if (deviceId == 0) {
            try {
                String androidId = null;
                try {
                    androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                
                AppLog.logDebug("DeviceUtil", "getDeviceId() called androidId: " + androidId);
                
                if (!TextUtils.isEmpty(androidId)) {
                    try {
                        // Only an all-decimal ANDROID_ID parses; any other text throws and falls
                        // through to the random id.
                        deviceId = Long.parseLong(androidId);
                    } catch (NumberFormatException e) {
                        deviceId = 0;
                    }
                } else {
                    deviceId = 0;
                }
                // 如果androidId无效，生成随机数
                if (deviceId == 0) {
                    // 生成基于设备信息的随机数
                    String deviceInfo = androidId + getDeviceModel() + System.currentTimeMillis();
                    // The seed mixes ANDROID_ID, model and the current time, so two runs give
                    // different ids; the first value is stored and reused after that.
                    Random random = new Random(deviceInfo.hashCode());
                    deviceId = Math.abs(random.nextLong());
                    AppLog.logDebug("DeviceUtil", "getDeviceIdLocal() called randomId: " + deviceId);
                }

                // 缓存
                SpHelper.putLong("device", "device_id_local", deviceId);
            } catch (Exception e) {

            }
        }

        AppLog.logDebug("DeviceUtil", "getDeviceIdLocal() called deviceId: " + deviceId);
        return deviceId;
    }

    public static long getServiceDeviceId() {
        return SpHelper.getLong("device", "device_id_service", 0L);
    }



    /**
     * 获取设备型号
     *
     * @return 设备型号字符串
     */
    public static String getDeviceModel() {
        try {
            String brand = Build.BRAND == null ? "" : Build.BRAND;
            String model = Build.MODEL == null ? "" : Build.MODEL;

            // Spaces in the model become underscores and non-ASCII characters are dropped.
            // Example: brand "Acme", model "X 2" gives "Acme_X_2". A result of "" or "_" becomes
            // "Unknown".
            String str = (brand + "_" + model.replace(" ", "_"))
                    .replaceAll("[^\\x00-\\x7F]", "");

            return (!str.isEmpty() && !str.equals("_")) ? str : "Unknown";
        } catch (Exception e) {
            AppLog.logError("DeviceUtil", "getModel() error: " + e.getMessage());
            return "Unknown";
        }
    }

    /**
     * 获取 SDK
     *
     * @return SDK版本号
     */
    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static long getElapsedRealtime() {
        long time = 0;
        try {
            time = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            // Returns 0 on failure, which computeTime treats as no reading.
            AppLog.logError("DeviceUtil", "getOpenTime() error: " + e.getMessage());
        }
        return time;
    }

    public static String getScreenDpi2() {
        // The first result is cached, including the "0" fallback after an error, so later calls
        // never retry.
        if (screenDpi != null) return screenDpi;
        try {
            screenDpi = String.valueOf(AppContext.getContext().getResources().getDisplayMetrics().densityDpi);
            AppLog.logDebug("DeviceUtil", "getScreenDpi() cached: " + screenDpi);
            return screenDpi;
        } catch (Exception e) {
            AppLog.logError("DeviceUtil", "getScreenDpi() error: " + e.getMessage());
            screenDpi = "0";
            return screenDpi;
        }
    }

    public static String getScreenSize2() {
        // Same caching as getScreenDpi2: the first size string, or "0*0" after an error, is kept
        // for the process.
        if (screenSize != null) return screenSize;
        try {
            screenSize = ScreenUtil.getDefaultScreenWidth() + "*" + ScreenUtil.getDefaultScreenHeight();
            AppLog.logDebug("DeviceUtil", "getScreenSize() cached: " + screenSize);
            return screenSize;
        } catch (Exception e) {
            AppLog.logError("DeviceUtil", "getScreenSize() error: " + e.getMessage());
            screenSize = "0*0";
            return screenSize;
        }
    }



    /**
     * 是否竖屏
     */
    public static boolean isPortrait(){
        try {
            Configuration configuration = AppContext.getContext().getResources().getConfiguration();
            int orientation = configuration.orientation;
            return orientation == Configuration.ORIENTATION_PORTRAIT;
        }catch (Exception e){
            AppLog.logError("DeviceUtil", "isPortrait() error: " + e.getMessage());
        }
        // Reached only after an error, so an unreadable configuration counts as portrait.
        return true;
    }

    public static void adaptDensity(Activity activity, Application application) {
        DisplayMetrics dm = activity != null ? activity.getResources().getDisplayMetrics() : null;
        applyDensity(activity, dm, application);
    }

    /**
     * dm must be non-null whenever activity is non-null; adaptDensity passes the activity's
     * metrics for that.
     */
    public static void applyDensity(Activity activity, DisplayMetrics dm, Application application) {
        // 仅渠道 1008 以 1080 宽度为基准调整屏幕密度
        String channel = getChannel2();
        if (!channel.equals("1008")){
            return;
        }

        if (application == null) {
            return;
        }

        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        float aspectRatio = (float) widthPixels / heightPixels;

        // Screens more than twice as wide as tall keep their system density.
        if (aspectRatio > 2.0) {
            return;
        }

        float ratio = widthPixels / 1080f;

        // An unchanged ratio returns here, before any metrics are written, unless the activity
        // passed still has other metrics.
        if (ratio == density && (activity == null || dm.density == density)) {
            return;
        }

        // Example: width 720 gives ratio 0.667 and dpi (int)(160 * 0.667) = 106; width 1080 gives
        // 1.0 and 160.
        int dpi = (int) (160 * ratio);
        density = ratio;
        densityDpi = dpi;

        AppLog.logError("scale-density:",displayMetrics.density + ",tar:" + ratio +
                ",dpi:" + displayMetrics.densityDpi + ",tarDpi:" + dpi);
        // The application metrics are always written; the activity's own metrics below only when
        // an activity was given.
        displayMetrics.density = density;
        displayMetrics.densityDpi = densityDpi;

        if (activity == null) {
            return;
        }

        dm.density = density;
        dm.densityDpi = densityDpi;
    }

}
