/*
 * Reacts to screen and reverse-camera broadcasts. On screen on, it records the action for tracking
 * and posts a launch of StartActivity on the shared main-thread handler 5 s later. That launch is
 * gated at run time on privacy agreement and nav window availability. Screen off hides NavWindow
 * at once. The vendor AUTO_VIDEO_ON action is handled only with window permission, the float
 * window switch and a login. An extra of 1 stops polling immediately and hides the windows 500 ms
 * later, and any other value restarts through LightController.startSdk.
 */
package app.wakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.aldanix.nav.feature.main.StartActivity;

import app.permission.PermissionUtilEx;
import app.light.LightController;
import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.guide.WindowUtil;
import app.util.AppContext;
import app.util.AppLog;
import app.util.DataTrackingManager;
import app.util.DebounceTimer;
import app.util.ServiceCountdown;
import app.util.ThreadUtils;

/**
 * 唤醒Receiver
 * 监听：
 * 1.车机屏幕点亮时的广播（延迟后启动StartActivity）
 * 2.车机屏幕熄灭时的广播（关闭导航窗口）
 * 3.byd倒车影像广播
 */
public class WakeUpReceiver extends BroadcastReceiver {

   // 主线程 Handler
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());

   /**
    * 延迟启动应用
    * @param context 上下文
    */
   private void launchAfterDelay(Context context) {
      // The text names 5000ms because onReceive schedules this method with that delay, so the two
      // values must be kept in step.
      AppLog.logDebug("WakeUpReceiver", "延迟启动任务执行，延迟时间: 5000ms");
      // The 0 passed here has no effect, since launchApp does not read delayMillis, and the wait
      // has already happened in the posted task.
      launchApp(context,0);
   }

   /**
    * 启动应用
    * @param context 上下文
    * @param delayMillis 延迟时间（未使用）
    */
   public final void launchApp(Context context, int delayMillis) {
      // Both gates are checked when the posted task runs, after the delay, so a privacy or window
      // state that changes during those 5 s decides the outcome.
      try {
         // 检查隐私政策是否已同意
         if (!AppContext.isPrivacyAgreed()) {
            return;
         }

         // 检查是否允许启动导航窗口
         if (!WindowUtil.canUseNavWindow()) {
            return;
         }

         // 创建启动Intent
         Intent launchIntent = new Intent(context, StartActivity.class);

         // 设置启动标志
         launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // NEW_TASK, added just above, is required when starting an Activity from a receiver
         // context. CLEAR_TOP with SINGLE_TOP make an existing StartActivity at the top receive
         // the intent through onNewIntent instead of being recreated.
         launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         // 添加来源标识
         launchIntent.putExtra("from", "wakeUpReceiver");

         // 启动Activity
         context.startActivity(launchIntent);

         AppLog.logDebug("WakeUpReceiver", "应用广播启动完成");
      } catch (Exception e) {
         // Any exception from the gates or from startActivity is logged and swallowed, so a failed
         // launch does not crash the main-thread task.
         AppLog.logError("WakeUpReceiver", "启动应用异常: " + e.getMessage(), e);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // A null intent or action is dropped here, which also keeps the String switch below from
      // throwing.
      if(intent == null||intent.getAction() == null){
         return;
      }

      String action = intent.getAction();
      switch (action) {
         case Intent.ACTION_SCREEN_ON:
            try {
               AppLog.logDebug("WakeUpReceiver", "车机屏幕点亮 - 系统从休眠中恢复");
               AppLog.logDebug("WakeUpReceiver", "收到广播: action = ["+action+"]");
               // The action string is stored in the tracking bean before the launch is scheduled.
               DataTrackingManager.companion.getInstance().getTrackingBean().setData_action(action);

               // Each screen-on broadcast queues its own launch on the shared static handler, and
               // nothing here removes an earlier one.
               mainHandler.postDelayed(() -> launchAfterDelay(context), 5000L);
            } catch (Exception e) {
               AppLog.logError("WakeUpReceiver", "onReceive() 异常: " + e.getMessage(), e);
            }
            break;
         case Intent.ACTION_SCREEN_OFF:
            // 关闭导航窗口
            NavWindow.hideWindow();

            AppLog.logDebug("WakeUpReceiver", "车机屏幕熄灭 - 系统进入休眠");
            break;
         case "byd.intent.action.AUTO_VIDEO_ON":
            // 检查开关与登录状态
            if (!(WindowUtil.hasWindowPermission() && PermissionUtilEx.isEnabled(PermissionUtilEx.FLOAT_WINDOW))) {
               // If the window switch, the overlay permission or login is off, the broadcast is dropped
               // entirely. That includes the "off" branch, so polling is not restarted here.
               return;
            }
            if (!AppContext.isLoggedIn()) {
               return;
            }
            // A missing extra reads as -1 and, like any value other than 1, takes the else branch
            // and restarts through startSdk.
            int extra = intent.getIntExtra("byd.intent.extra.auto_video_on", -1);
            if (extra == 1) {
               //暂停轮训
               TrafficLightHelper.cancelPoll();
               DebounceTimer.Companion.getInstance().cancel();
               // Polling and the debounce timer are stopped immediately and the flag is set, while
               // the window hiding below waits 500 ms.
               TrafficLightHelper.pollPaused = true;
               // The hiding runs on the ThreadUtils main handler rather than the static
               // mainHandler. It cancels the countdown first, then hides the guide window and the
               // nav window.
               ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     //取消服务冷却倒计时
                     ServiceCountdown.Companion.getInstance().cancelCountdown();
                     //隐藏导航引导窗口
                     GuideWindow.getInstance().hide();
                     //关闭导航窗口
                     NavWindow.hideWindow();
                  }
               },500);
               AppLog.logDebug("WakeUpReceiver", "byd倒车影像 ：开");
            } else {
               //恢复轮训
               LightController.startSdk();
               AppLog.logDebug("WakeUpReceiver", "byd倒车影像 ：关");
            }
           break;
         // Any other action is ignored.
         default:
            break;
      }
   }
}
