/*
 * Requests the server time when a value contains "499" and applies it through DeviceInfo, with
 * only one sync running at a time. The syncing flag is claimed before the call. The single-thread
 * scheduler releases it 5 seconds after success or failure, and further triggers are ignored
 * during that cooldown.
 */
package app.sync;

import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.DeviceInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务器时间同步管理器（单例线程池 + 冷却窗口 + 幂等调度）
 */
public class TimeSyncManager {
    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void syncTimeIfNeeded(String value) {
        // Matching is by substring, so any text containing "499" triggers a sync, and a null value
        // throws.
        if (!value.contains("499")) return;
        if (syncing.get()) return;
        // get is a cheap early exit; compareAndSet lets only one of several concurrent callers
        // start the request.
        if (!syncing.compareAndSet(false, true)) return;
        NavApi.getInstance().syncTimeRetry(new ApiCallback<TimeSyncData>() {
            @Override
            public void onSuccess(ApiResponse<TimeSyncData> response) {
                try {
                    TimeSyncData data = response.getData();
                    if (data != null) {
                        DeviceInfo.syncServerTime(data.getTime());
                    }
                } finally {
                    // finally releases the flag even when data is null or syncServerTime throws.
                    scheduler.schedule(() -> syncing.set(false), 5_000, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public void onFailure(String message) {
                scheduler.schedule(() -> syncing.set(false), 5_000, TimeUnit.MILLISECONDS);
            }
        });
    }
}
