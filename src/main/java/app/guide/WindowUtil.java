/*
 * Static helpers that decide when the floating navigation window may run, start and stop it, and
 * drive app launch and server sync around login and permission state. Starting needs overlay
 * permission, location permission and a login; stopping halts the SDK first and then resets the
 * window on the main thread, and kickOutLogin clears credentials before that teardown.
 * openMainActivity raises a persisted launch-fail counter before each launch, and
 * decreaseLaunchFailCount lowers it again. requestServiceTime starts time sync and notification
 * fetch in parallel, and a successful sync leads on to settings, VIP, auto-start and notification
 * steps. Shared state lives in SpHelper preference groups.
 */
package app.guide;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.aldanix.nav.bean.DataTrackingBean;
import com.aldanix.nav.bean.MessageEvent;
import com.aldanix.nav.bean.NotifyData;
import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.receiver.BootReceiver;
import com.aldanix.nav.service.KeepAliveService;
import com.aldanix.nav.util.ServiceMonitor;

import app.permission.PermissionUtilEx;
import app.light.LightController;
import app.api.ApiCallback;
import app.api.NavApi;
import app.util.SpHelper;
import app.util.AppLog;
import app.util.AutoStartManager;
import app.util.ThreadUtils;
import app.util.ToastUtil;
import app.util.AppContext;
import app.util.DataTrackingManager;
import app.util.UserSettingsManager;
import app.util.VipManager;
import app.util.DeviceInfo;
import app.util.JsonUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no fields; all state is in SpHelper preferences and the singletons these methods call.
 */
public class WindowUtil {

	
	/**
	 * Writes null to the stored authorization and 0 to the stored device id; kickOutLogin runs
	 * this before any window teardown.
	 */
	public static void clearAuthState() {
		SpHelper.putString("user", "user_authorization", null);
		SpHelper.putLong("device", "device_id_service", 0L);
	}
	

	/**
	 * Undoes the increment that openMainActivity makes before each launch attempt. At 0 nothing is
	 * written, so the count never goes negative; for example, 2 becomes 1.
	 */
	public static void decreaseLaunchFailCount() {
		try {
			int currentCount = SpHelper.getInt("app",
					"background_launch_fail_count", 0);

			if (currentCount > 0) {
				int newCount = currentCount - 1;
				SpHelper.putInt("app",
						"background_launch_fail_count", newCount);
				AppLog.logInfo("WindowUtil", "MainActivity 启动成功，减少失败计数: " + currentCount + " -> " + newCount);
			}
		} catch (Exception e) {
			AppLog.logError("WindowUtil", "减少后台打开失败计数失败: " + e.getMessage());
		}
	}

	/**
	 * 判断是否有悬浮窗权限
	 */
	public static boolean hasWindowPermission() {
		// A failure while querying counts as no permission, so callers will not start the window.
		try {
			// Below API 23 the overlay permission is granted at install, so Settings is not asked.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				AppLog.logInfo("WindowUtil", "isExistWindowPermission: true (API < 23)"); // 记录结果
				return true;
			}
			boolean result = Settings.canDrawOverlays(AppContext.getContext());
			AppLog.logInfo("WindowUtil", "isExistWindowPermission: " + result); // 记录结果
			return result;
		} catch (Exception e) {
			AppLog.logError("WindowUtil",
					"isExistWindowPermission exception: " + e.getMessage(), e); // 记录异常
			return false;
		}
	}

	/**
	 * Uses the same permission test as startNavWindow, plus login; all three conditions must hold.
	 */
	public static boolean canUseNavWindow() {
		boolean isReadyPermission = hasWindowPermission() &&
				PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS); // 同时检查定位权限

		// 检查是否登录
		Boolean isLogin = AppContext.isLoggedIn();
		// 记录权限和登录状态
		AppLog.logInfo("WindowUtil", "isUserHasPermission isReadyPermission = " + isReadyPermission + ", isLogin = " + isLogin);

		return isLogin && isReadyPermission;
	}

	/**
	 * 已登录时按权限状态启动悬浮窗
	 */
	public static void startNavWindowAuto() {
		// 使用自定义日志工具记录启动流程
		try {
			AppLog.logInfo("WindowUtil", "startNavWindowAuto() called isLogin = " + AppContext.isLoggedIn());

			// Only login is tested here because startNavWindow repeats it with the permission
			// check; this wrapper adds an exception guard around that call.
			if (AppContext.isLoggedIn()) {
				// 已登录，按权限启动悬浮窗
				startNavWindow();
			}

		} catch (Exception e) {
			AppLog.logError("WindowUtil", "startNavWindowAuto() 异常: " + e.getMessage());
		}
	}

	public static void startNavWindow() {
		// 检查是否有权限
		boolean isReadyPermission = hasWindowPermission() &&
				PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS); // 同时检查定位权限
		// 记录权限状态
		AppLog.logInfo("WindowUtil", "startNavWindow() called isReadyPermission = " + isReadyPermission);

		// 登录且有权限，才启动悬浮窗
		if (isReadyPermission && AppContext.isLoggedIn()) {
			// The window is up but the engine has no start time (it was stopped while the window
			// stayed), so the window's session is stale.
			// Stopping posts reset() to the UI thread, and the 1000 ms delay lets that reset run
			// before the SDK starts again.
			if (NavWindow.getInstance().isWindowShowing() && LightController.sdkStartTime == 0L) {
				// 悬浮窗已显示但引擎未启动，先停止再延迟重启
				stopNavWindow();
				ThreadUtils.getMainHandler().postDelayed(() -> LightController.startSdk(), 1000L);
			}
			else {
				// Either the window is not showing or the SDK already has a start time, so the SDK
				// starts right away with no reset.
				LightController.startSdk();
			}
		}
	}

	public static void stopNavWindow() {
		// 使用自定义日志工具记录停止流程
		AppLog.logInfo("WindowUtil", "stopNavWindow() called");
		// The SDK stops on the caller's thread while reset is only queued on the main thread, so
		// the window may not be reset yet when this returns; the 1000 ms delay in startNavWindow
		// relies on that order.
		LightController.stopSdk();

		ThreadUtils.postToMain(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions from reset are logged and swallowed so they do not propagate out
					// of the main-thread task.
					NavWindow.getInstance().reset();
				} catch (Exception e) {
					AppLog.logError("WindowUtil",
							"stopNavWindow() dismiss() Exception: " + e.getMessage(), e); // 记录异常
				}
			}
		});
	}

	public static void kickOutLogin(){
		AppLog.logInfo("WindowUtil", "kickOutLogin()");
		// Credentials are cleared right away on the calling thread. Window teardown then waits for
		// the main thread, and if stopNavWindow throws, GuideWindow is not closed.
		clearAuthState();
		ThreadUtils.getMainHandler().post(() -> {
			try {
				stopNavWindow();
				// hide runs only after stopNavWindow returns, inside the same main-thread task.
				GuideWindow.getInstance().hide();
			} catch (Exception e) {
				AppLog.logError("WindowUtil",
						"kickOutLogin() Exception: " + e.getMessage(), e); // 记录异常
			}
		});
	}

	/**
	 * 跳转到应用详情设置页面
	 * 
	 * @param activity Activity上下文
	 */
	public static void openAppSettings(Activity activity) {
		// A null activity returns silently, with no log or toast.
		if (activity == null) {
			return;
		}
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			// NEW_TASK lets the settings page open as its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// 检查 Intent 是否可以被处理
			PackageManager pm = activity.getPackageManager();
			// resolveActivity returns null when no installed app handles the intent; in that case
			// the user is told to enable the overlay permission by hand.
			if (pm != null && intent.resolveActivity(pm) != null) {
				activity.startActivity(intent);
			} else {
				AppLog.logError("WindowUtil", "无法打开应用设置页面");
				ToastUtil.showToast("无法打开设置页面，请手动在设置中开启悬浮窗权限");
			}
		} catch (Exception e) {
			AppLog.logError("WindowUtil", "打开应用设置页面失败: " + e.getMessage());
			ToastUtil.showToast("无法打开设置页面，请手动在设置中开启悬浮窗权限");
		}
	}

	public static void openMainActivity() {
		AppLog.logInfo("WindowUtil", "openMainActivity");
		try {
			// 检查MainActivity是否已在前台
			if (MainActivity.isForeground()) {
				AppLog.logInfo("WindowUtil", "MainActivity 已在前台，无需打开");
				return;
			}

			// 检查失败计数，如果已经尝试打开过3次未成功，不再尝试
			int currentFailCount = SpHelper.getInt("app", "background_launch_fail_count", 0);

			// The counter is stored in preferences, so it persists across restarts. With three
			// attempts not matched by decreaseLaunchFailCount, for example a count of 3, the
			// method only shows a toast.
			if (currentFailCount >= 3) {
				AppLog.logWarn("WindowUtil", "检测到不支持后台打开页面（失败次数: " + currentFailCount + "），不再尝试打开");
				ToastUtil.showToast("请手动打开应用");
				return;
			}

			// 增加失败计数（假设这次会失败，成功启动后会减少）
			currentFailCount++;
			// Stored before startActivity because a blocked background launch need not throw. Only
			// a later decreaseLaunchFailCount brings the count back down.
			SpHelper.putInt("app", "background_launch_fail_count", currentFailCount);
			AppLog.logInfo("WindowUtil", "尝试打开MainActivity，失败计数: " + currentFailCount);

			// 直接发送启动 Intent
			Intent intent = new Intent(AppContext.getContext(), MainActivity.class);
			// NEW_TASK is needed because the application context is not an Activity. CLEAR_TOP
			// with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			AppContext.getContext().startActivity(intent);

			AppLog.logInfo("WindowUtil", "MainActivity 启动请求已发送");
		} catch (Exception e) {
			// If startActivity throws, the count already stored stays raised.
			AppLog.logError("WindowUtil", "打开MainActivity失败: " + e.getMessage());
		}
	}

	public static void openOnDisplay() {
		// Screen 0 goes through openMainActivity and its fail counter. Other screens need the
		// NavWindowManager window to get that display's context.
		int screen = SpHelper.getInt("display", "screen_num", 0);
		if (screen == 0) {
			// 直接走0屏
			AppLog.logInfo("WindowUtil", "中控屏幕打开main,直接走0屏幕");
			openMainActivity();
			return;
		}
		NavWindowManager.Companion companion = NavWindowManager.Companion;
		if (companion.getInstance().getWindow() == null) {
			AppLog.logInfo("WindowUtil", "easywindow is null,return");
			return;
		}
		// getDisplayContext gives a context bound to the chosen screen, so the launch targets that
		// display.
		Context context = companion.getInstance().getWindow().getDisplayContext(screen);
		// Below API 23 nothing is launched for a nonzero screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityOptions options = ActivityOptions.makeBasic();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// setLaunchDisplayId exists only from API 26, so on API 23 to 25 the options carry
				// no display id.
				options.setLaunchDisplayId(screen);
			}
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent, options.toBundle());
		}

	}

	// 延迟上报埋点数据
	public static void reportTracking(DataTrackingBean trackingBean){
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the body runs 3000 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Skips the report when nothing changed since the last send; for example, update
				// 100 and send 200 returns here.
				if(trackingBean.getUpdate_time() < trackingBean.getSend_time()){
					AppLog.logError("DataTrackingBean","更新时间小于上报时间，return");
					return;
				}

				AppLog.logError("DataTrackingBean","开始上报，保存时间");
				//获取
				DataTrackingBean trackingBeanNew = DataTrackingManager.companion.getInstance().getTrackingBean();
				// The send time is stamped before the request goes out; onFailure sets it back to
				// 0, undoing this stamp.
				trackingBeanNew.setSend_time(System.currentTimeMillis());
				NavApi.getInstance().syncTime(trackingBean, new ApiCallback<TimeSyncData>() {
					@Override
					public void onSuccess(ApiResponse<TimeSyncData> response) {
						AppLog.logError("DataTrackingBean","完成上报");

					}

					@Override
					public void onFailure(String error) {
						//获取
						DataTrackingBean trackingBeanNew = DataTrackingManager.companion.getInstance().getTrackingBean();
						trackingBeanNew.setSend_time(0L);
						AppLog.logError("DataTrackingBean","上报失败，sendtime重置，： " + error);
					}
				});
			}
		}, 3 * 1000);

	}

	public static void refreshServerData() {
		// Passing false means the refresh posts the event rather than recording auto-start flags.
		requestServiceTime(false);
	}

	public static void requestServiceTime(final boolean fromOnStart) {

		// This request and the notification request at 361 start without waiting for each other.
		NavApi.getInstance().syncTimeRetry(new ApiCallback<TimeSyncData>() {
			@Override
			public void onSuccess(ApiResponse<TimeSyncData> response) {
				TimeSyncData timeSync = response.getData();
				// With null data none of the follow-up steps run: no settings fetch, no VIP load
				// and no auto-start check.
				if (timeSync != null) {
					// 存储服务器时间
					DeviceInfo.syncServerTime(
							timeSync.getTime());
					// The server time is stored first, so the timestamp written at 331 is read
					// after the sync.
					fetchUserSettings();
					VipManager.getInstance().loadVip(true, new Function1<VipData, Unit>() {
						@Override
						public Unit invoke(VipData data) {
							// 电子眼/安全提醒只对 VIP 下发：VIP 信息到达后按它重新下发
							UserSettingsManager.getInstance().applyVoiceSettings();
							return null;
						}
					});
					if(fromOnStart){
						// A start-up call marks the current version as auto-started and records
						// when.
						SpHelper.putBoolean("app", "cur_version_has_auto_start", true);
						SpHelper.putLong("app", "cur_version_has_auto_start_time", DeviceInfo.getCurrentTime());
					}
					else{
						EventBus.getDefault().post(new MessageEvent("bydCheck"));
					}

					AutoStartManager.Companion.getInstance().checkAutoStart(new Function2<Boolean, Boolean, Unit>() {
						@Override
						public Unit invoke(Boolean aBoolean, Boolean isVip) {
							// isVip is unboxed here. Non-VIP users with the service running get a
							// scheduled notification with a fixed id suggesting auto-start.
							if(!isVip && ServiceMonitor.isServiceRunning(AppContext.getContext()))
							{
								NotifyData.Notify notify = new NotifyData.Notify();
								notify.setId("88");
								notify.setContent("点击查看");
								notify.setTitle("每次都要手动打开？设置自启动，开机即用");
								KeepAliveService.batchSchedule(notify);
							}

							return null;
						}
					});
				}
			}

			@Override
			public void onFailure(String error) {
				AppLog.logError("WindowUtil", "requestServiceTime() onFailure: " + error);
			}
		});

		NavApi.getInstance().getNotifications(new ApiCallback<NotifyData>() {
			@Override
			public void onSuccess(ApiResponse<NotifyData> response) {
				if (response.getData() != null) {
					// The service check runs when the delayed task fires, not when the response
					// arrives.
					ThreadUtils.getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							//服务正在运行的时候再更新消息
							if (ServiceMonitor.isServiceRunning(AppContext.getContext())) {
								KeepAliveService.batchSchedule(response.getData().getNotifications());
							}
						}
					}, 3 * 1000);
				}
			}

			@Override
			public void onFailure(String error) {

			}
		});

	}

	public static void fetchUserSettings() {
		NavApi.getInstance().getSettings(new ApiCallback<UserSettingsData>() {
			@Override
			public void onSuccess(ApiResponse<UserSettingsData> response) {
				UserSettingsData data = response.getData();
				if (data != null) {
					// 同步保存用户配置信息到本地
					SpHelper.putString("device", "device_settings_service", JsonUtil.toJson(data));
					// 配置有效时应用新配置：清缓存（重读刚存的配置）并下发给引擎
					if (UserSettingsManager.getInstance().isValidSettings(data)) {
						// The cache is cleared first so the apply calls read the JSON just saved,
						// not an older copy.
						UserSettingsManager.getInstance().clearCache();
						UserSettingsManager.getInstance().applyVoiceSettings();
						UserSettingsManager.getInstance().applyVoiceLevel();
						UserSettingsManager.getInstance().applyLvboSettings();
					}
					AppLog.logInfo("WindowUtil", "获取用户配置信息成功");
				} else {
					AppLog.logWarn("WindowUtil", "获取用户配置信息为空使用缓存");
				}
			}

			@Override
			public void onFailure(String error) {
				AppLog.logError("WindowUtil", "获取用户配置信息失败：" + error);
			}
		});
	}

	public static void requestWindowPermission(Activity activity) {
			// A null activity is logged and ignored.
			if (activity == null) {
				AppLog.logError("WindowUtil","Activity 为 null，无法请求悬浮窗权限");
				return;
			}
			// API < 23 通过应用详情设置页启用
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				AppLog.logInfo("WindowUtil", "API < 23，无系统悬浮窗权限页，打开应用设置");
				openAppSettings(activity);
				return;
			}
			if(DeviceInfo.getChannel2().equals("1008")) {
				// 渠道 1008 使用车机设置页
				try {
					Uri uri = Uri.parse("changan://sda/hmi/vehiclesetting?jumpPage=General&jumpTwoPage=PermissionGroup&permissionGroupName=android.permission-group.SPECIAL_ALERT_WINDOW");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// On success the method returns; any exception falls through to the standard
					// overlay page.
					activity.startActivity(intent);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The package URI opens the overlay page for this app rather than the general
				// list.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())); // 创建权限请求意图
				PackageManager pm = activity.getPackageManager(); // 获取包管理器，可能返回 null
				if (pm == null) {
					AppLog.logError("WindowUtil","PackageManager 为 null，无法检查 Intent");
					openAppSettings(activity);
					return;
				}
				if (intent.resolveActivity(pm) != null) { // 检查 Intent 是否可以被处理
					// Request code 1; the result arrives in the activity's onActivityResult.
					activity.startActivityForResult(intent, 1); // 启动权限请求页面
				} else {
					AppLog.logWarn("WindowUtil", "系统不支持悬浮窗权限设置，打开应用设置页面");
					openAppSettings(activity);
				}
			} catch (SecurityException e) {
				AppLog.logError("WindowUtil", "请求悬浮窗权限失败，SecurityException: " + e.getMessage());
				// Every failure path, including SecurityException, ends at the app details page.
				openAppSettings(activity);
			} catch (Exception e) {
				AppLog.logError("WindowUtil", "requestWindowPermission 异常: " + e.getMessage());
				openAppSettings(activity);
			}
		}

	public static void startServices(Context context){
		// 启动保活服务
		try {
			// Each step has its own try, so a failed keep-alive start still lets monitoring begin.
			boolean started = BootReceiver.startKeepAliveService(context);
			AppLog.logInfo("WindowUtil", "serviceStarted: " + started);
		} catch (Exception e) {
			AppLog.logError("WindowUtil", "启动保活服务失败: " + e.getMessage());
		}
		// 启动服务监听器
		try {
			ServiceMonitor.startMonitoring();
		} catch (Exception e) {
			AppLog.logError("WindowUtil", "ServiceMonitor.startMonitoring() " + "Exception: " + e.getMessage(), e);
		}
	}
}
