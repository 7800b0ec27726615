/*
 * Runs a foreground service that keeps the app alive in the background and also posts timed
 * reminder notifications. onCreate registers a configuration-change receiver, creates both
 * notification channels, enters the foreground through a chain of fallbacks, may start a
 * TunnelDetector and acquires a partial WakeLock. onStartCommand marks the service running and
 * starts a five-minute WakeLock check. Reminder scheduling only works after onStartCommand has set
 * isServiceRunning and while the static instance is set. onDestroy undoes the onCreate and
 * onStartCommand setup and drops any pending reminders.
 */
package com.aldanix.nav.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.NotifyData;
import com.aldanix.nav.feature.main.MainActivity;

import app.permission.PermissionUtilEx;
import app.guide.NavWindow;
import app.util.ThreadUtils;
import app.util.AppLog;
import app.util.TunnelDetector;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 保活服务 - 使用前台服务确保应用在后台不被杀死
 */
public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";
    private static final String CHANNEL_ID = "keep_alive_channel";
    private static final String SCHEDULED_CHANNEL_ID = "scheduled_notification_channel";
    /**
     * The foreground notification always uses this id, so updateNotification replaces the ongoing
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Reminder notifications use this base plus the hash of their id, so reposting the same id
     * replaces the earlier reminder.
     */
    private static final int SCHEDULED_NOTIFICATION_ID_BASE = 2000;
    /**
     * Set in onCreate and cleared in onDestroy; the static batchSchedule methods read it and do
     * nothing while it is null.
     */
    private static KeepAliveService instance;
    private Handler scheduleHandler;
    /**
     * Becomes true only in onStartCommand, so a service that is created or bound but never started
     * ignores scheduling and notification updates.
     */
    private boolean isServiceRunning = false;
    /**
     * Counts reminders posted to scheduleHandler; reminders sent at once are not counted.
     */
    private int pendingTaskCount = 0;
    /**
     * Bound clients get this binder and use getService to call the public methods directly.
     */
    private final IBinder binder = new KeepAliveBinder();
  
    private PowerManager.WakeLock wakeLock;
    
    private TunnelDetector tunnelDetector;
    
    private Handler wakeLockCheckHandler;
    private Runnable wakeLockCheckRunnable;
    /**
     * 5 * 60 * 1000 = 300000 ms between WakeLock checks.
     */
    private static final long WAKELOCK_CHECK_INTERVAL = 5 * 60 * 1000;
    
    /**
     * Registered dynamically in onCreate and unregistered in onDestroy; it refreshes the NavWindow
     * layout when the device configuration changes, such as a switch to dark mode.
     */
    private BroadcastReceiver themeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), Intent.ACTION_CONFIGURATION_CHANGED)) {
                // The layout update is posted to the main thread so the view work does not run
                // inside onReceive.
                ThreadUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        NavWindow.getInstance().updateRootLayout();
                    }
                });
            }
        }
    };

    /**
     * 保活服务Binder
     */
    public class KeepAliveBinder extends Binder {
        /**
         * Returns the running service itself, so a bound caller shares its state with the static
         * instance.
         */
        public KeepAliveService getService() {
            return KeepAliveService.this;
        }
    }

    /**
     * 待执行的通知任务
     */
    public static class PendingNotification implements Serializable {
        public String id;
        public String title;
        public String content;
        public long triggerTime;  // 触发时间戳 (毫秒)

        public PendingNotification(String id, String title, String content, long triggerTime) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.triggerTime = triggerTime;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logDebug(TAG, "KeepAliveService onCreate");
        // Set before the foreground attempt, so getInstance can return this service even if it
        // then stops itself.
        instance = this;

        // 创建通道
        createNotificationChannel();
        // The receiver is registered before the foreground check; if that check fails, stopSelf
        // leads to onDestroy, which unregisters it again.
        IntentFilter themeFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(themeChangeReceiver, themeFilter);
        // All delayed reminders run on the main looper, so they run on the same thread as the
        // lifecycle callbacks and onDestroy can cancel them together.
        scheduleHandler = new Handler(Looper.getMainLooper());
        
        // If every foreground attempt fails, the service stops at once and skips the tunnel
        // detector and the WakeLock.
        if (!tryEnterForeground()) {
            stopSelf();
            return;
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                // Only started when location is granted. The same Android N check guards the
                // stop in onDestroy, so a detector that failed to start is simply left null.
                if (PermissionUtilEx.isEnabled(PermissionUtilEx.TUNNEL_DETECTION)) {
                    tunnelDetector = new TunnelDetector(this);
                    tunnelDetector.start();
                }
            } catch (Exception e) {
                AppLog.logError(TAG,"隧道 无权限，开启时检测失败");
            }
        }
        
        // The WakeLock is taken only once the service is in the foreground.
        acquireWakeLock();
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(TAG, "KeepAliveService onDestroy");
        // Clearing the flag first makes any reminder or WakeLock check that is already queued do
        // nothing.
        isServiceRunning = false;
        instance = null;
        
        // The periodic check is stopped before the WakeLock is released, so a queued check cannot
        // take it again.
        stopWakeLockCheck();
        
        unregisterReceiver(themeChangeReceiver);
        releaseWakeLock();
        
        // Removing everything on scheduleHandler drops all reminders that have not yet fired.
        if (scheduleHandler != null) {
            scheduleHandler.removeCallbacksAndMessages(null);
        }
        
        // The SDK check matches the one in onCreate, and a null detector means it was never
        // started.
        if (tunnelDetector != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tunnelDetector.stop();
            AppLog.logError(TAG,"隧道检测关闭");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(TAG, "KeepAliveService onStartCommand");
        // An onStartCommand that fails to enter the foreground returns START_NOT_STICKY, so the
        // system does not recreate the service.
        if (!tryEnterForeground()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        isServiceRunning = true;
        
        // Each successful start posts a fresh check after WAKELOCK_CHECK_INTERVAL.
        startWakeLockCheck();
        
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then receive a null intent, which this method does not read.
        return START_STICKY;  // 服务被杀死后自动重启
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logDebug(TAG, "KeepAliveService onBind");
        // Binding alone does not set isServiceRunning.
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // 当应用被从最近任务列表中移除时，尝试重启服务
        // 延迟2秒重启
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "尝试重启服务");
                // This restart is posted on its own Handler rather than scheduleHandler, so
                // onDestroy does not cancel it and it runs 2000 ms later even if the service has
                // been destroyed.
                KeepAliveService.start(KeepAliveService.this);
            }
        }, 2000);
    }

    /**
     * 创建通知渠道 (Android 8.0+需要)
     */
    private void createNotificationChannel() {
        // Errors are logged and swallowed, so a missing channel does not stop the service; below
        // Android O there is nothing to create.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 保活前台服务渠道
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "导航保活服务",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("用于保持导航应用在后台运行");
                channel.setShowBadge(false);
                
                // Creating a channel that already exists only updates it, so the fallback path can
                // safely call this method again.
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                    AppLog.logDebug(TAG, "通知渠道创建成功");
                } else {
                    AppLog.logError(TAG, "NotificationManager 为 null，无法创建通知渠道");
                }
                
                // 定时通知渠道
                NotificationChannel scheduledChannel = new NotificationChannel(
                        SCHEDULED_CHANNEL_ID,
                        "定时提醒",
                        NotificationManager.IMPORTANCE_HIGH
                );
                scheduledChannel.setDescription("服务端下发的定时提醒通知");
                scheduledChannel.enableVibration(true);
                // The high-importance channel is used by sendNotification, so reminders can appear
                // as heads-up alerts with vibration.
                if (nm != null) {
                    nm.createNotificationChannel(scheduledChannel);
                    AppLog.logDebug(TAG, "定时通知渠道创建成功");
                }
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "创建通知渠道失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 启动前台服务的通知
     */
    private void startForegroundWithNotification() {
        try {
            // The main foreground notification uses the app icon on the low-importance channel and
            // is ongoing, so the user cannot swipe it away.
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("红绿灯领航运行中")
                    .setContentText("应用正在后台运行，为您提供红绿灯领航服务")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            // On Android 10 and later the service declares the location foreground-service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 需要指定前台服务类型
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            AppLog.logDebug(TAG, "前台服务已启动");
        } catch (Throwable throwable) {
            AppLog.logError(TAG, "启动前台服务异常: " + throwable.getMessage());
            // 尝试使用默认方式启动前台服务
            if (!tryStartForegroundWithDefaultNotification()) {
                // The exception reaches tryEnterForeground, which then runs the
                // default-notification fallback a second time before it gives up.
                throw new RuntimeException("前台启动及备用方案均失败", throwable);
            }
        }
    }

    // 添加单条下发的通知，3秒后发送
    public static void batchSchedule(NotifyData.Notify notify) {
        // The single-reminder form ignores the server delay and always fires 3000 ms from now.
        KeepAliveService service = getInstance();
        if (service != null) {
            // The numeric id is turned into a string, and that string's hash becomes the
            // notification key.
            service.scheduleNotification(notify.getId() + "", notify.getTitle(), notify.getContent(), 3000L);
        } else {
            AppLog.logWarn(TAG, "服务未运行，无法调度通知");
        }
    }

    /**
     * 批量添加已下发的定时通知
     */
    public static void batchSchedule(List<NotifyData.Notify> notifyList) {
        KeepAliveService service = getInstance();
        if (service != null) {
            service.scheduleBatchNotifications(notifyList);
        } else {
            AppLog.logWarn(TAG, "服务未运行，无法调度通知");
        }
    }

    /**
     * 批量定时发送通知
     * @param notifyList 通知列表
     */
    public void scheduleBatchNotifications(List<NotifyData.Notify> notifyList) {
        // A null or empty list does nothing.
        if (notifyList == null || notifyList.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis(); // 当前时间戳（毫秒）

        for (NotifyData.Notify notify : notifyList) {
            long delay = notify.getDelay();
            // The server delay is in seconds; for example, a delay of 60 gives a triggerTime of
            // currentTime + 60000 ms.
            long triggerTime = currentTime + delay*1000; 

            AppLog.logWarn(TAG, "启动通知：" + "title:" + notify.getTitle() + "-content:" + notify.getContent() +"delay:"+delay);
            // One shared currentTime is used for the whole list, so every reminder's delay counts
            // from the same moment.
            scheduleNotification(new PendingNotification(notify.getId()+"", notify.getTitle(), notify.getContent(), triggerTime));
        }
    }

    /**
     * 添加定时通知
     * @param id 通知ID
     * @param title 通知标题
     * @param content 通知内容
     * @param delayMillis 延迟时间(毫秒)
     */
    public void scheduleNotification(String id, String title, String content, long delayMillis) {
        // A zero or negative delayMillis gives a triggerTime already in the past, so the reminder
        // is sent at once.
        long triggerTime = System.currentTimeMillis() + delayMillis;
        PendingNotification pending = new PendingNotification(id, title, content, triggerTime);
        scheduleNotification(pending);
    }

    /**
     * 添加定时通知（使用时间戳）
     * @param pending 待执行的通知
     */
    private void scheduleNotification(PendingNotification pending) {
        // Reminders scheduled before onStartCommand, or after onDestroy, are silently dropped.
        if (pending == null || !isServiceRunning) {
            return;
        }

        // The delay is worked out again here, so time spent between building the
        // PendingNotification and this call is taken off.
        long delay = pending.triggerTime - System.currentTimeMillis();

        // With a delay of zero or less the reminder is posted synchronously and the counter is not
        // changed.
        if (delay <= 0) {
            // 已经到时间，立即发送
            sendNotification(pending);
            return;
        }

        // The count rises as the task is posted and falls only when the task fires while the
        // service is running.
        pendingTaskCount++;
        scheduleHandler.postDelayed(() -> {
            // A task that fires after the running flag has been cleared sends nothing.
            if (isServiceRunning) {
                sendNotification(pending);
                pendingTaskCount--;
            }
        }, delay);
    }

    /**
     * 发送定时通知
     */
    private void sendNotification(PendingNotification notification) {
        // 点击通知跳转到 App
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Using the id hash as the request code gives each reminder its own PendingIntent;
        // UPDATE_CURRENT refreshes the extras when a code repeats, and IMMUTABLE is required for
        // API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notification.id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notify = new NotificationCompat.Builder(this, SCHEDULED_CHANNEL_ID)
                .setContentTitle(notification.title)
                .setContentText(notification.content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The notification id is derived from the string id; for example, id "5" hashes to 53,
            // which gives notification id 2053.
            nm.notify(SCHEDULED_NOTIFICATION_ID_BASE + notification.id.hashCode(), notify);
        }
    }

    /**
     * 更新保活服务通知
     */
    public void updateNotification(String title, String content) {
        // Ignored until onStartCommand has run.
        if (!isServiceRunning) {
            return;
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under NOTIFICATION_ID replaces the text of the existing foreground
            // notification without calling startForeground again.
            nm.notify(NOTIFICATION_ID, notification);
        }
        
        AppLog.logDebug(TAG, "通知已更新: " + title + " - " + content);
    }

    /**
     * 获取待执行任务数
     */
    public int getPendingTaskCount() {
        // Read without synchronization; it is written only on the main thread.
        return pendingTaskCount;
    }

    /**
     * 是否运行中
     */
    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * 获取单例
     */
    public static KeepAliveService getInstance() {
        // Returns null when no service instance exists.
        return instance;
    }
    
    /**
     * 启动保活服务
     */
    public static void start(Context context) {
        // Every failure below is logged and swallowed, so callers never see an exception.
        if (context == null) {
            return;
        }
        
        try {
            Intent intent = new Intent(context, KeepAliveService.class);
            // Android 12 and later can refuse startForegroundService when the app is in the
            // background, so startService is tried next.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+：startForegroundService 受限时降级为 startService
                try {
                    context.startForegroundService(intent);
                } catch (Throwable throwable) {
                    AppLog.logWarn(TAG, "startForegroundService 受限，降级为 startService: " + throwable.getMessage());
                    try {
                        // startService can also be refused from the background; in that case the
                        // service simply does not start this time.
                        context.startService(intent);
                    } catch (Throwable throwable1) {
                        AppLog.logWarn(TAG, "保活服务本次不启动，避免崩溃: " + throwable1.getMessage());
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(intent);
                } catch (Throwable throwable) {
                    AppLog.logWarn(TAG, "startForegroundService 失败，保活服务本次不启动: " + throwable.getMessage());
                }
            } else {
                try {
                    context.startService(intent);
                } catch (Throwable throwable) {
                    AppLog.logWarn(TAG, "startService 失败，保活服务本次不启动: " + throwable.getMessage());
                }
            }
        } catch (Throwable throwable) {
            AppLog.logError(TAG, "启动保活服务异常（已忽略，保证不崩溃）: " + throwable.getMessage());
        }
    }

    /**
     * Returns false only when even the bare-notification fallback throws.
     */
    private boolean tryEnterForeground() {
        try {
            startForegroundWithNotification();
            return true;
        } catch (Throwable throwable) {
            AppLog.logError(TAG, "启动前台服务失败: " + throwable.getMessage());
            // startForegroundWithNotification has already tried this fallback once before
            // throwing, so it runs a second time here.
            return tryStartForegroundWithDefaultNotification();
        }
    }

    private boolean tryStartForegroundWithDefaultNotification() {
        try {
            AppLog.logWarn(TAG, "尝试使用默认通知启动前台服务");
            
            // The channel is created again in case the first attempt failed, because on Android O
            // and later a notification on a missing channel cannot be shown.
            createNotificationChannel();
            
            Notification fallbackNotification;
            try {
                fallbackNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("应用运行中")
                        .setContentText("应用正在后台运行")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();
            } catch (Throwable e) {
                // A second, smaller builder without content text or priority is tried if the first
                // one throws.
                fallbackNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("应用运行中")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setOngoing(true)
                        .build();
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // The location type is tried first on Android 10 and later.
                    startForeground(NOTIFICATION_ID, fallbackNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } catch (Throwable e) {
                    // If the typed call throws, the untyped startForeground is tried with the same
                    // notification.
                    startForeground(NOTIFICATION_ID, fallbackNotification);
                }
            } else {
                startForeground(NOTIFICATION_ID, fallbackNotification);
            }
            
            AppLog.logDebug(TAG, "使用默认通知成功启动前台服务");
            return true;
        } catch (Throwable throwable) {
            AppLog.logError(TAG, "使用默认通知启动前台服务也失败: " + throwable.getMessage());
            try {
                // The last resort is a Notification with no content set, passed straight to
                // startForeground.
                Notification emptyNotification = new Notification();
                startForeground(NOTIFICATION_ID, emptyNotification);
                AppLog.logWarn(TAG, "使用空通知成功启动前台服务（备用方案）");
                return true;
            } catch (Throwable innerThrowable) {
                AppLog.logError(TAG, "所有启动前台服务的尝试都失败，保活服务将 stopSelf 避免崩溃: " + innerThrowable.getMessage());
                // False makes both onCreate and onStartCommand call stopSelf.
                return false;
            }
        }
    }
    
    /**
     * 获取WakeLock防止CPU休眠
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial WakeLock keeps the CPU running while the screen may turn off; it has
                // no timeout, so it is held until releaseWakeLock.
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "NavApp::KeepAliveWakeLock"
                );
                // Any failure leaves wakeLock null or unheld, and the periodic check then tries
                // again.
                wakeLock.acquire();
                AppLog.logDebug(TAG, "WakeLock已获取");
            }
        } catch (Exception e) {
            AppLog.logError(TAG, "获取WakeLock失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void releaseWakeLock() {
        // isHeld guards against releasing a lock that was never taken, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            AppLog.logDebug(TAG, "WakeLock已释放");
        }
    }
    
    private void startWakeLockCheck() {
        // The handler and runnable are created lazily and then kept, so stopWakeLockCheck can
        // remove that same runnable.
        if (wakeLockCheckHandler == null) {
            wakeLockCheckHandler = new Handler(Looper.getMainLooper());
        }
        
        // The runnable posts itself again after each check and stops once isServiceRunning is
        // false.
        if (wakeLockCheckRunnable == null) {
            wakeLockCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isServiceRunning) {
                        checkWakeLock();
                        wakeLockCheckHandler.postDelayed(this, WAKELOCK_CHECK_INTERVAL);
                    }
                }
            };
        }
        // The first check runs one interval after start, that is 300000 ms.
        wakeLockCheckHandler.postDelayed(wakeLockCheckRunnable, WAKELOCK_CHECK_INTERVAL);
        AppLog.logDebug(TAG, "WakeLock检查已启动，检查间隔: " + WAKELOCK_CHECK_INTERVAL + "ms");
    }
    
    private void stopWakeLockCheck() {
        if (wakeLockCheckHandler != null && wakeLockCheckRunnable != null) {
            // Only callbacks of this runnable are removed; other work on the main looper is left
            // alone.
            wakeLockCheckHandler.removeCallbacks(wakeLockCheckRunnable);
            AppLog.logDebug(TAG, "WakeLock检查已停止");
        }
    }
    
    private void checkWakeLock() {
        // A null or released lock is replaced with a newly acquired one; a lock that is still held
        // is left as it is.
        if (wakeLock == null || !wakeLock.isHeld()) {
            AppLog.logWarn(TAG, "WakeLock失效，重新获取");
            // The release is a no-op when the lock is not held, so this call only guards the
            // replacement.
            releaseWakeLock();
            acquireWakeLock();
        }
    }
}
