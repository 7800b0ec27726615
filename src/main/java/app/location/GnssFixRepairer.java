/*
 * Watches GNSS satellite reports and, while no satellite passes the signal and elevation
 * thresholds, repeatedly toggles the secure location_mode setting through a shell command on a
 * background thread. startRepairMonitor registers a GnssStatus callback on the main handler, and
 * getGoodSatelliteCount reduces each report to a count. A zero count runs one reset at once and
 * then starts a chain of delayed resets through scheduleRepair, while any nonzero count cancels
 * the chain and resets the counter. All state sits in public static fields shared by the callback,
 * the delayed task and stopRepairMonitor. startRepairMonitor must run before scheduleRepair
 * because it assigns the handler that the delayed resets are posted to.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.util.AppLog;
import app.util.ThreadUtils;
import app.util.CarTypeUtil;
import app.util.AppContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 增强型 GNSS 定位修复
 *
 * <p>通过 GnssStatus.Callback 统计有效卫星数，有效卫星数为 0 时执行定位修复。
 * 仅在 EP32 车机且 API 24+ 时启用。
 *
 * <p>每 10 秒通过 sh -c 执行命令：先将 location_mode 置 0 再置回 3。
 */
public class GnssFixRepairer {

    /** 最大修复次数，达到后停止重试 */
    private static final int MAX_REPAIR_ATTEMPTS = 60;

    /** 卫星质量门限：CN0 >= 30.0 且仰角 >= 15.0° */
    private static final float SNR_THR = 30.0f;
    private static final float ELE_THR = 15.0f;

    /**
     * Held as Object and cast back to GnssStatus.Callback when registering and unregistering;
     * unregistering needs this same instance, so it is kept until stopRepairMonitor clears it.
     */
    @Nullable
    public static Object gnssCallback = null;

    /**
     * Prevents a second registration; set true before registering, and set back to false if
     * registration throws or the monitor is stopped.
     */
    public static boolean repairRunning = false;

    @Nullable
    public static LocationManager locationManager;

    /**
     * The GNSS callback and every delayed reset run on this handler, so the callback and the chain
     * do not race each other over the counter and task fields.
     */
    @Nullable
    public static Handler handler;

    /**
     * Resets in the current no-satellite cycle: 1 after the immediate run, raised by each delayed
     * run, and set to 0 when the monitor starts, when it stops, or when a good satellite is seen.
     */
    public static int repairAttempts = 0;

    /**
     * Non-null only while a delayed reset is posted and has not yet run; scheduleRepair checks it
     * so that a second chain is never posted.
     */
    @Nullable
    public static Runnable repairTask = null;

    /**
     * 启动 EP32 专属 GNSS 定位修复监听。
     * <p>
     * 仅 EP32 车机 + API 24+ 生效，非 EP32 车机不会注册任何 GNSS 监听。
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("MissingPermission")
    public static void startRepairMonitor() {
        // Checked first, so unsupported devices never touch LocationManager or the handler.
        if (!isRepairSupported()) {
            AppLog.logDebug("NezaEp32LocationFix", "非 EP32 或 API < 24，跳过定位修复");
            return;
        }
        if (repairRunning) {
            AppLog.logDebug("NezaEp32LocationFix", "定位修复已在运行");
            return;
        }
        LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            AppLog.logError("NezaEp32LocationFix", "无法获取 LocationManager");
            return;
        }
        locationManager = lm;
        handler = ThreadUtils.getMainHandler();
        // Counter and flag are set before registering, so the first callback starts a clean cycle.
        repairAttempts = 0;
        repairRunning = true;
        try {
            gnssCallback = new android.location.GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(android.location.GnssStatus status) {
                    AppLog.logDebug("NezaEp32LocationFix", "onSatelliteStatusChanged: satelliteCount=" + status.getSatelliteCount());
                    int goodCount = getGoodSatelliteCount(status);
                    AppLog.logDebug("NezaEp32LocationFix", "有效卫星数(CN0>=" + SNR_THR + ", 仰角>=" + ELE_THR + "): " + goodCount);
                    // A report that has satellites, none of them strong or high enough, is handled
                    // the same as an empty report.
                    if (goodCount == 0) {
                        // 无有效卫星
                        if (GnssFixRepairer.getRepairTask() == null && repairAttempts < MAX_REPAIR_ATTEMPTS) {
                            // 未注册修复任务，立刻执行并尝试注册
                            triggerRepair();
                            // The immediate run counts as attempt 1. While a task is pending, or
                            // once the cap is reached, further zero-satellite reports do nothing.
                            setRepairAttempts(1);
                            requestRepair();
                        }
                    } else {
                        // Any good satellite stops a pending chain and sets the counter to 0, so a
                        // later outage gets the full 60 attempts again.
                        cancelRepair();
                    }
                }

                @Override
                public void onStarted() {
                    AppLog.logDebug("NezaEp32LocationFix", "GnssStatus onStarted");
                }

                @Override
                public void onStopped() {
                    AppLog.logDebug("NezaEp32LocationFix", "GnssStatus onStopped");
                }
            };
            // Passing the handler makes the system deliver the callbacks on that handler's thread.
            lm.registerGnssStatusCallback((android.location.GnssStatus.Callback) gnssCallback, handler);
            AppLog.logDebug("NezaEp32LocationFix", "EP32 定位修复监听已启动");
        } catch (Exception e) {
            AppLog.logError("NezaEp32LocationFix", "启动 EP32 定位修复失败: " + e.getMessage());
            repairRunning = false;
        }
    }

    /**
     * 停止 EP32 专属 GNSS 定位修复监听。
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void stopRepairMonitor() {
        if (!repairRunning) {
            return;
        }
        // Removes any posted reset and zeroes the counter before the callback is unregistered.
        cancelScheduledRepair();
        try {
            if (locationManager != null
                    && gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback((android.location.GnssStatus.Callback) gnssCallback);
                AppLog.logDebug("NezaEp32LocationFix", "EP32 定位修复监听已停止");
            }
        } catch (Exception e) {
            AppLog.logError("NezaEp32LocationFix", "停止 EP32 定位修复失败: " + e.getMessage());
        }
        gnssCallback = null;
        locationManager = null;
        repairRunning = false;
    }

    // ==================== 内部逻辑 ====================

    public static Runnable getRepairTask() {
        return repairTask;
    }

    public static int setRepairAttempts(int v) {
        return repairAttempts = v;
    }

    /** 是否支持并启用 EP32 定位修复（仅 API 24+ 且 EP32 时启用） */
    public static boolean isRepairSupported() {
        // The SDK check comes first, so the car type lookup is skipped below API 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && CarTypeUtil.INSTANCE.isEp32();
    }

    /**
     * 立即执行定位修复（在后台线程异步执行，不阻塞主线程）。
     */
    public static void triggerRepair() {
        runLocationModeReset();
    }

    /**
     * 在后台线程通过 sh -c 异步执行定位修复命令：
     * settings put secure location_mode 0 → 3
     */
    public static void runLocationModeReset() {
        AppLog.logDebug("NezaEp32LocationFix", "执行定位修复: location_mode 0 -> 3");
        // Each call starts a new thread, so the caller never waits for the one-second sleep or the
        // process, and overlapping calls run independent shells.
        new Thread(() -> {
            try {
                // Runs through sh -c so that the && chain executes in one shell: the second write
                // happens only if the first one and the sleep succeed.
                Process process = Runtime.getRuntime().exec(
                        new String[]{
                                "sh", "-c",
                                "settings put secure location_mode 0 && sleep 1 && settings put secure location_mode 3"
                        });
                // Blocks only this worker thread until the shell exits; stderr is read afterwards,
                // and only for a nonzero exit code.
                int exitCode = process.waitFor();
                AppLog.logDebug("NezaEp32LocationFix", "定位修复命令执行完成, exitCode=" + exitCode);
                if (exitCode != 0) {
                    // 读取错误输出
                    BufferedReader errReader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        AppLog.logWarn("NezaEp32LocationFix", "stderr: " + line);
                    }
                }
                process.destroy(); // 关闭进程的输入输出流
            } catch (Exception e) {
                AppLog.logError("NezaEp32LocationFix", "定位修复命令执行失败: " + e.getMessage());
            }
        }).start();
    }

    /** 预约在 10 秒后执行修复 */
    public static void requestRepair() {
        scheduleRepair();
    }

    /** 调度下一次修复任务，最多修复 MAX_REPAIR_ATTEMPTS 次 */
    public static void scheduleRepair() {
        if (repairTask != null) {
            return; // 已有任务等待中
        }
        // Since the immediate run counts as 1, this allows 59 scheduled runs. That makes 60
        // resets, the last about 590 s after the first. Afterwards no new cycle starts until a
        // good satellite (or a restart of the monitor) resets the counter.
        if (repairAttempts >= MAX_REPAIR_ATTEMPTS) {
            AppLog.logWarn("NezaEp32LocationFix", "达到最大修复次数 " + MAX_REPAIR_ATTEMPTS + "，停止重试");
            return;
        }
        // The task clears repairTask before it reschedules, otherwise the null check at the top of
        // scheduleRepair would end the chain.
        repairTask = () -> {
            repairTask = null;
            runLocationModeReset();
            // Raised after the reset starts; for example the counter goes from 1 to 2 on the first
            // delayed run, and the chain ends on the run that brings it to 60.
            repairAttempts++;
            // 继续调度下一次修复（直到达到最大次数）
            scheduleRepair();
        };
        // Each link is posted 10 000 ms after the previous run, not after the outage began.
        handler.postDelayed(repairTask, 10_000);
        AppLog.logDebug("NezaEp32LocationFix", "预约 10 秒后执行定位修复 (第" + repairAttempts + "次)");
    }

    /** 取消已预约的修复任务 */
    public static void cancelRepair() {
        cancelScheduledRepair();
    }

    /**
     * 取消已预约的修复任务并重置计数器。
     * 在卫星恢复或停止监听时调用。
     */
    public static void cancelScheduledRepair() {
        // handler is null until the monitor has started once; in that case removal is skipped, but
        // both fields are still reset.
        if (repairTask != null && handler != null) {
            handler.removeCallbacks(repairTask);
        }
        repairTask = null;
        repairAttempts = 0;
    }

    /**
     * 统计有效卫星数（CN0 >= SNR_THR && elevationDegrees >= ELE_THR）。
     * <p>
     * 有效卫星数为 0 时可触发修复。
     */
    public static int getGoodSatelliteCount(android.location.GnssStatus status) {
        int count = 0;
        int satelliteCount = status.getSatelliteCount();
        // An empty status gives 0. Both thresholds are inclusive: CN0 30.0 at elevation 15.0
        // counts, while CN0 29.9 does not.
        for (int i = 0; i < satelliteCount; i++) {
            float cn0 = status.getCn0DbHz(i);
            float elevation = status.getElevationDegrees(i);
            if (cn0 >= SNR_THR && elevation >= ELE_THR) {
                count++;
            }
        }
        return count;
    }
}
