/*
 * Owns the process-wide GPS_PROVIDER subscription and keeps it alive with two timers on the main
 * handler. startSystemGps checks permissions, registers gpsListener for one-second updates, arms
 * the lost-location watchdog and starts GnssFixRepairer; initSystemGps wraps it in up to three
 * attempts ten seconds apart. On each fix, gpsListener stores the location, marks the signal good,
 * rearms the watchdog and the weak-signal timer for 60 s, may fetch sun times for the theme, and
 * reports status to MainActivity. When the watchdog fires, it may launch the start screen once,
 * then stops GPS and reinitializes it two seconds later; enabling the provider takes the same
 * stop-and-restart path. Listener, timers and the start and stop methods share state through
 * public static fields.
 */
package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.StartActivity;
import com.aldanix.nav.http.ApiResponse;

import app.guide.TrafficLightHelper;
import app.api.ApiCallback;
import app.api.NavApi;
import app.util.AppLog;
import app.util.ThemeUtil;
import app.util.ThreadUtils;
import app.util.AppContext;
import app.util.DataTrackingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS 底层定位（LocationManager.GPS_PROVIDER）。
 * onLocationChanged 内部处理日出日落请求与 GPS 状态。
 */
public class GpsLocator {

    /**
     * The most recent fix: set on every update and cleared when the provider is disabled or GPS is
     * stopped, so null means there is no current fix.
     */
    public static Location lastLocation;
    @Nullable
    public static Location getLastLocation() { return lastLocation; }
    public static Location setLastLocation(Location v) { return lastLocation = v; }

    /**
     * Assigned by startSystemGps and kept after a stop; stopSystemGps removes the listener from it
     * only if a start got that far.
     */
    public static LocationManager locationManager;

    /** GPS 信号正常（有新定位）：每次定位置 true，信号弱超时或 GPS 关闭时置 false；调用方按“有信号”读取 */
    public static boolean gpsSignalOk;

    public static List<?> pendingRequests = new ArrayList<>();

    public static boolean gpsRunning = false;

    /** GPS信号弱超时任务（无位置更新时标记GPS信号弱） */
    @Nullable
    public static Runnable gpsTimeoutTask = null;

    /**
     * 定位丢失时是否允许拉起启动页，触发一次后关闭。
     */
    public static boolean allowRestart = true;

    /**
     * Counts fixes since the last start, but only while the tracking flag is still 0. The flag is
     * set on the third such fix, after which the counter stops growing.
     */
    public static int locationCount = 0;

    /**
     * 定位丢失检测任务：onLocationChanged 中记录位置后延迟检测，
     * 超时无新位置更新则自动重启定位监听。
     */
    @Nullable
    public static Runnable lostCheckTask = null;

    public static int lastStatus = -1;

    /**
     * GPS 当前状态：0=out of service, 1=temporarily unavailable, 2=available
     * 与 onStatusChanged 中的 status 参数一致
     */
    public static int gpsStatus = 0;

    /** GPS_PROVIDER 位置监听 */
    public static final LocationListener gpsListener = new LocationListener() {
        // requestLocationUpdates is given no Looper, so this runs on the Looper of the thread that
        // registered, which is the main thread when the start comes through initSystemGps.
        @Override
        public void onLocationChanged(@NonNull Location location) {
            setLastLocation(location);
            setGpsSignalOk(true);

            // For example, fixes 1 and 2 leave the tracking flag at 0, and fix 3 sets it to 1.
            if (DataTrackingManager.companion.getInstance().getTrackingBean().getData_has_loction() == 0) {
                locationCount++;
                if (locationCount >= 3) {
                    DataTrackingManager.companion.getInstance().getTrackingBean().setData_has_loction(1);
                }
            }

            // 定位丢失检测：重置看门狗，60秒后若再无新位置则触发重启
            scheduleLostCheck(60_000);

            // ThemeUtil decides whether sun times are due; the request sends longitude first, then
            // latitude, joined by a comma.
            if (ThemeUtil.shouldRequestSunTimes()) {
                String location_params = location.getLongitude() + "," + location.getLatitude();
                AppLog.logDebug("LocationUtil", "getSunriseSunsetTime: request, location=" + location_params);
                NavApi.getInstance().syncLocation(location_params, new ApiCallback<TimeSyncData>() {
                    @Override
                    public void onSuccess(ApiResponse<TimeSyncData> response) {
                        // Only a successful response with data replaces the cached sun times;
                        // otherwise the old cache stays, and a log line records which check
                        // failed.
                        if (response != null && response.isSuccess() && response.getData() != null) {
                            ThemeUtil.setSunTimes(response.getData());
                            AppLog.logDebug("LocationUtil", "getSunriseSunsetTime: onSuccess, cached sunrise=" + response.getData().getSunrise() + ", sunset=" + response.getData().getSunset());
                        } else {
                            AppLog.logDebug("LocationUtil", "getSunriseSunsetTime: onSuccess but skip cache, response=" + (response != null) + ", isSuccess=" + (response != null && response.isSuccess()) + ", data=" + (response != null && response.getData() != null));
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        AppLog.logDebug("LocationUtil", "getSunriseSunsetTime: onFailure, error=" + msg);
                    }

                });
            }

            // Reported on every fix, before the weak-signal timer is rearmed.
            MainActivity.sendGpsStatus(true);

            // 重置GPS信号弱超时检测任务
            if (getGpsTimeoutTask() != null) {
                ThreadUtils.getMainHandler().removeCallbacks(getGpsTimeoutTask());
            }
            // The timer clears its own field after firing, so the other methods see that no timer
            // is pending.
            setGpsTimeoutTask(() -> {
                AppLog.logDebug("LocationUtil", "GPS信号超时（15秒内未收到位置更新），认为GPS信号弱");
                setGpsSignalOk(false);
                MainActivity.sendGpsStatus(false);
                setGpsTimeoutTask(null);
            });
            // Each fix moves the weak-signal deadline to 60 000 ms after that fix, so the timer
            // fires only after a full 60 s with no update.
            ThreadUtils.getMainHandler().postDelayed(getGpsTimeoutTask(), 60_000);
        }

        @Override
        public void onProviderDisabled(String provider) {
            AppLog.logDebug("onProviderDisabled() called with: provider = " + provider);
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // Clearing the fix makes onStatusChanged report no signal until a new fix arrives.
                setLastLocation(null);
                setGpsSignalOk(false);
                // 清除GPS信号弱检测任务
                if (getGpsTimeoutTask() != null) {
                    ThreadUtils.getMainHandler().removeCallbacks(getGpsTimeoutTask());
                    setGpsTimeoutTask(null);
                }
                MainActivity.sendGpsStatus(false);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLog.logDebug("onProviderEnabled() called with: provider = " + provider);
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // Re-enabling the provider restarts the subscription: stop now, then initSystemGps
                // two seconds later with its own retries.
                stopSystemGps();
                ThreadUtils.getMainHandler().postDelayed(GpsLocator::initSystemGps, 2000);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 已获得位置信息，则展示 GPS 信号稳定
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // Sent on every GPS status callback, even for a repeated status; only the stored
                // status and the log skip repeats.
                MainActivity.sendGpsStatus(getLastLocation() != null);
            }
            if (status == getGpsStatus()) {
                return;
            }

            AppLog.logDebug("onStatusChanged() called with: provider = " + provider + ", status = " + status);
            setGpsStatus(status);
        }
    };

    /** GPS信号弱超时 Runnable */
    public static Runnable getGpsTimeoutTask() {
        return gpsTimeoutTask;
    }

    public static Runnable setGpsTimeoutTask(Runnable v) {
        return gpsTimeoutTask = v;
    }

    public static int getGpsStatus() {
        return gpsStatus;
    }

    public static int setGpsStatus(int v) {
        return gpsStatus = v;
    }

    /**
     * 安排定位丢失检测任务，若 timeoutMs 内无新 onLocationChanged 回调则自动重新请求定位。
     * 每次收到位置更新时会重新调用本方法，重置看门狗。
     */
    public static void scheduleLostCheck(long timeoutMs) {
        // Removing the previous task first leaves exactly one pending watchdog, so each call
        // replaces the deadline instead of adding a second one.
        if (lostCheckTask != null) {
            ThreadUtils.getMainHandler().removeCallbacks(lostCheckTask);
        }
        lostCheckTask = () -> {
            AppLog.logWarn("LocationUtil", "定位丢失:No location update received in " + (timeoutMs / 1000) + " seconds, re-requesting...");
            // Once allowRestart has been cleared, later timeouts only log and then restart GPS
            // below.
            if (allowRestart) {

                // While the traffic-light poll is paused, the task returns here without restarting
                // GPS and leaves allowRestart true. It checks again after the same delay.
                if(TrafficLightHelper.pollPaused){
                    scheduleLostCheck(timeoutMs);
                    return;
                }

                // Cleared before the launch, so a launch that throws still uses up the one allowed
                // launch.
                allowRestart = false;
                AppLog.logWarn("LocationUtil", "定位丢失:模拟点击");
                try {
                    Intent intent = new Intent(AppContext.getContext(), StartActivity.class);
                    intent.putExtra("from", "location_lost");
                    // NEW_TASK allows the launch from a non-Activity context; SINGLE_TOP with
                    // CLEAR_TOP reuses an existing start screen instance and removes the
                    // activities above it instead of stacking a copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    AppContext.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppLog.logWarn("--devtag--", "检测定位-定位信号弱");
            }
            // Every path that gets past the pause check ends here. Stopping cancels the
            // weak-signal timer and the watchdog, and initSystemGps, 2000 ms later, arms a fresh
            // 20 s watchdog if it succeeds.
            stopSystemGps();
            ThreadUtils.getMainHandler().postDelayed(GpsLocator::initSystemGps, 2000);
        };
        // For example, the first check after startSystemGps is 20 s away; after the first fix,
        // every later check is 60 s away.
        ThreadUtils.getMainHandler().postDelayed(lostCheckTask, timeoutMs);
    }

    /**
     * 启动系统 GPS 定位：请求位置更新并启动定位丢失检测（20 秒无新位置则重启定位）。
     */
    @SuppressLint("MissingPermission")
    public static boolean startSystemGps() {
        // Permission is checked again inside the try below; either failure returns false, so
        // retryInitSystemGps can try again.
        if (!checkLocationPermission()) {
            AppLog.logWarn("LocationUtil", "缺少位置权限，无法初始化GPS定位");
            return false;
        }
        LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            AppLog.logError("LocationUtil", "无法获取LocationManager服务");
            return false;
        }
        locationManager = lm;
        try {
            if (!checkLocationPermission()) {
                AppLog.logError("LocationUtil", "权限检查失败，无法启动GPS定位");
                return false;
            }
            // Reset on each start, so the tracking flag again needs three fresh fixes.
            locationCount = 0;
            // One update every 1000 ms with a 0 m minimum distance, so updates are not filtered by
            // movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);

            // 启动定位丢失检测：20秒无新位置则视为GPS丢失，自动触发重启
            scheduleLostCheck(20_000);

            AppLog.logDebug("LocationUtil", "GPS定位监听已启动");

            // 增强型 GNSS 状态注册（API 24+，仅 EP32 生效）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                GnssFixRepairer.startRepairMonitor();
            }

            return true;
        } catch (Exception e) {
            AppLog.logError("LocationUtil", "启动GPS定位失败，未知错误: " + e.getMessage());
            AppLog.logError("LocationUtil", "异常类型: " + e.getClass().getName());
            return false;
        }
    }

    /** 最大重试次数 */
    private static final int INIT_GPS_MAX_RETRIES = 3;

    /** 重试间隔（毫秒） */
    private static final long INIT_GPS_RETRY_DELAY_MS = 10_000;

    /**
     * 带重试的 GPS 初始化。
     * 第1次尝试无额外日志；第2、3次尝试会输出日志（距上次失败间隔10秒）。
     *
     * @param attempt 当前尝试次数（从1开始）
     */
    @SuppressLint("MissingPermission")
    public static void retryInitSystemGps(int attempt) {
        if (attempt > 1) {
            AppLog.logDebug("LocationUtil",
                    "initSystemGPS 第" + attempt + "次尝试（距上次失败间隔" + (INIT_GPS_RETRY_DELAY_MS / 1000) + "秒）");
        }
        if (startSystemGps()) {
            return;
        }
        // With a maximum of 3: attempt 1 fails and posts attempt 2 for 10 s later, attempt 2 posts
        // attempt 3, and a failed attempt 3 only logs, so the last try starts about 20 s after the
        // first.
        if (attempt < INIT_GPS_MAX_RETRIES) {
            ThreadUtils.getMainHandler().postDelayed(
                    () -> retryInitSystemGps(attempt + 1),
                    INIT_GPS_RETRY_DELAY_MS);
        } else {
            AppLog.logError("LocationUtil", "initSystemGPS 已重试" + INIT_GPS_MAX_RETRIES + "次均失败");
        }
    }

    // ==================== 公开方法 ====================

    public static Location getLocation() {
        return lastLocation;
    }

    public static boolean isGpsSignalOk() {
        return gpsSignalOk;
    }

    public static boolean hasLocation() {
        return lastLocation != null;
    }

    /**
     * 检查位置权限是否已授权
     * <p>
     * 同时检查 ACCESS_FINE_LOCATION 和 ACCESS_COARSE_LOCATION 权限，
     * 满足任一权限即认为有定位权限。Android 10+ 需额外检查后台定位权限，
     * 后台定位权限缺失时仅输出警告日志，不影响返回值。
     *
     * @return true表示至少拥有精确定位或粗略定位权限之一，false表示两者都没有
     */
    public static boolean checkLocationPermission() {
        Context ctx = AppContext.getContext();
        // Without a context no check is possible, so this returns false, which startSystemGps
        // treats as missing permission.
        if (ctx == null) {
            return false;
        }
        int fineLocationPermission = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either grant on its own is enough.
        boolean isEnablePermission = fineLocationPermission == PackageManager.PERMISSION_GRANTED
                || coarseLocationPermission == PackageManager.PERMISSION_GRANTED;

        // Android 10+ 额外检查后台定位权限
        boolean hasBackgroundLocation = true;
        // hasBackgroundLocation stays true below API 29, so the warning below is logged only on
        // API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int backgroundLocationPermission = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            hasBackgroundLocation = backgroundLocationPermission == PackageManager.PERMISSION_GRANTED;
        }

        // 记录权限检查结果
        AppLog.logDebug("LocationUtil", "位置权限检查 - FINE: " + (fineLocationPermission == PackageManager.PERMISSION_GRANTED) +
                ", COARSE: " + (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) +
                ", BACKGROUND: " + hasBackgroundLocation +
                ", 结果: " + isEnablePermission);

        // 后台定位权限缺失时仅提示，不影响返回值
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocation) {
            AppLog.logWarn("LocationUtil",
                    "缺少后台定位权限(ACCESS_BACKGROUND_LOCATION)，后台GPS定位可能受限。"
                            + "建议授予后台定位权限以确保后台持续获取GPS定位。");
        }

        return isEnablePermission;
    }

    /**
     * 初始化系统GPS定位（使用 LocationManager 监听 GPS_PROVIDER）。
     * <p>
     * 失败后自动重试：最多 3 次（间隔 10 秒）。任意一次成功即停止重试。
     * 全部 3 次失败后打印错误日志。
     */
    @SuppressLint("MissingPermission")
    public static void initSystemGps() {
        AppLog.logDebug("LocationUtil", "initSystemGPS() called");
        // 始终在主线程执行重试逻辑，确保 Handler.postDelayed 的 Runnable 也在主线程运行
        ThreadUtils.getMainHandler().post(() -> retryInitSystemGps(1));
    }

    /**
     * 停止系统GPS定位监听。
     * <p>
     * 移除 LocationListener 并清除GPS信号弱检测任务。
     */
    @SuppressLint("MissingPermission")
    public static void stopSystemGps() {
        // 停止增强型 GNSS 修复监听（API 24+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Stopping the repair monitor also cancels its pending reset and zeroes its counter,
            // so each restart begins a fresh repair cycle.
            GnssFixRepairer.stopRepairMonitor();
        }

        // 清除位置与GPS信号弱检测任务（避免停止后再次触发）
        setLastLocation(null);
        // The weak-signal timer and the lost-check watchdog are cancelled, so nothing restarts GPS
        // after a stop. A later start arms the watchdog again.
        if (gpsTimeoutTask != null) {
            ThreadUtils.getMainHandler().removeCallbacks(gpsTimeoutTask);
            gpsTimeoutTask = null;
        }
        if (lostCheckTask != null) {
            ThreadUtils.getMainHandler().removeCallbacks(lostCheckTask);
        }

        // Skipped if no start ever obtained a LocationManager; failures from removeUpdates are
        // logged and caught, so they do not escape this method.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(gpsListener);
                AppLog.logDebug("LocationUtil", "GPS定位监听已停止");
            } catch (SecurityException e) {
                AppLog.logError("LocationUtil", "停止GPS定位失败，缺少位置权限: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                AppLog.logError("LocationUtil", "停止GPS定位失败: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a boxed Boolean, so a null argument throws when it is unboxed into the primitive
     * field.
     */
    public static void setGpsSignalOk(Boolean gpsSignalOk) {
        GpsLocator.gpsSignalOk = gpsSignalOk;
    }

}
