/*
 * Collects user-behaviour tracking data in one DataTrackingBean, created on first use through
 * TrackingBeanFactory. updateDeviceFlags writes 1 or 0 into the bean for floating-window and
 * location permission. startCountdown runs a 15-minute timer that then marks the bean and hands it
 * to WindowUtil.reportTracking. Starting again or calling resetData cancels the running timer
 * first, so at most one timer is live. The shared manager comes from Companion.getInstance.
 */
package app.util;

import android.os.CountDownTimer;

import app.guide.WindowUtil;

import app.permission.PermissionUtilEx;

/**
 * 用户行为数据上报管理。
 */
public final class DataTrackingManager {

  public static DataTrackingManager instance;
  public CountDownTimer timer;
  /**
   * Lazy delegate: the bean is built by TrackingBeanFactory on the first getTrackingBean call, and
   * the same bean is returned after that.
   */
  public final kotlin.Lazy trackingBean = kotlin.LazyKt.lazy(TrackingBeanFactory.instance);
  public static final Companion companion = new Companion();

  /**
   * 清理上一次 session 数据并取消计时。
   */
  public final void resetData() {
    CountDownTimer existing = timer;
    if (existing != null) {
      existing.cancel();
    }
    timer = null;
    // Clears the bean's contents in place; the bean object itself is kept.
    getTrackingBean().resetData();
  }

  public final com.aldanix.nav.bean.DataTrackingBean getTrackingBean() {
    return (com.aldanix.nav.bean.DataTrackingBean) trackingBean.getValue();
  }

  /**
   * 刷新权限相关的上报标记。
   */
  public final void updateDeviceFlags() {
    // 1 when the floating-window permission is held, otherwise 0; location uses the same encoding.
    int floatFlag = WindowUtil.hasWindowPermission() ? 1 : 0;
    getTrackingBean().setData_pm_float_noReport(floatFlag);

    int locationFlag = PermissionUtilEx.hasPermissions(PermissionUtilEx.LOCATION_PERMISSIONS) ? 1 : 0;
    getTrackingBean().setData_pm_loction_noReport(locationFlag);
  }

  /**
   * 启动15分钟倒计时，结束后上报数据。
   */
  public final void startCountdown() {
    CountDownTimer existing = timer;
    if (existing != null) {
      existing.cancel();
    }
    timer = null;

    // 900000 ms is 15 minutes; the one-second tick does nothing, so only onFinish matters.
    CountDownTimer newTimer = new CountDownTimer(900000L, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        // The bean is flagged before reporting, so the report carries the flag as false.
        getTrackingBean().setInValidTime(false);
        WindowUtil.reportTracking(getTrackingBean());
        getTrackingBean().showLog("setData_finish :");
      }
    };
    timer = newTimer;
    newTimer.start();
  }

  public static final DataTrackingManager getInstance() {
    return instance;
  }

  public static final void setInstance(DataTrackingManager manager) {
    instance = manager;
  }

  public static final class Companion {
    public Companion() {
    }

    /**
     * Creates the manager on first call without locking; later calls return the same instance.
     */
    public final DataTrackingManager getInstance() {
      if (DataTrackingManager.getInstance() == null) {
        DataTrackingManager.setInstance(new DataTrackingManager());
      }
      return DataTrackingManager.getInstance();
    }
  }
}
