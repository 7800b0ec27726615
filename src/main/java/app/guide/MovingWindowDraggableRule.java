/*
 * Handles dragging, long-press detection and a drag lock for an EasyWindow floating window;
 * onDragWindow receives every touch event. A down event posts a 1.5 s long-press task on the main
 * handler, which movement or up/cancel removes. While locked, events are only watched. Otherwise
 * the window follows the finger, drag start/running/stop callbacks are dispatched, and after a
 * real drag applyWindowBounds pulls it back on screen and saveWindowPosition stores it in the
 * window preferences file. The touch fields are shared between onDragWindow and the posted task.
 */
package app.guide;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mojoxing.light.R;

import app.util.AppContext;
import app.util.AppLog;
import app.util.CarTypeUtil;
import app.util.ScreenUtil;
import app.util.SpHelper;
import app.util.ThreadUtils;
import app.util.UserSettingsManager;
import app.util.ViewScaleUtil;
import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.BaseWindowDraggableRule;

public class MovingWindowDraggableRule extends BaseWindowDraggableRule {

  /**
   * viewDownX/Y hold the finger's offset from the window origin at down, touchDownX/Y the
   * view-local down point given to isFingerMove, and touchMoving whether this gesture has been
   * reported as a drag.
   */
  public float viewDownX;
  public float viewDownY;
  public float touchDownX;
  public float touchDownY;
  public boolean touchMoving;
  public boolean dragLocked = false; // 是否锁定拖动
  public long pressStartTime = 0; // 按压开始时间
  public boolean longPressDetected = false; // 是否已经检测到长按
  public LongPressListener longPressListener; // 长按监听器
  /**
   * Raw screen coordinates at down, shared by the 5 px long-press cancel test and the locked-drag
   * slop test.
   */
  public float rawDownX = 0; // 按下时的屏幕X坐标
  public float rawDownY = 0; // 按下时的屏幕Y坐标
  // 在拖动过程中临时存储窗口的移动
  public int windowMoveX = 0;
  public int windowMoveY = 0;

  // 标记是否允许拖动
  public boolean dragEnabled = true; // 默认允许拖动
  /**
   * 触发边缘
   *
   */
  public int edgeThreshold = ScreenUtil.dpToPx(200F);

  /**
   * Both thresholds are converted with ScreenUtil.dpToPx once, when the rule is constructed, so a
   * later density change does not update them.
   */
  public int dragSlop = ScreenUtil.dpToPx(50f);


  public CountDownTimer countDownTimer = null;
  // 拖动监听器
  public DragListener dragListener;

  public interface LongPressListener {
    void onLongPress();
  }

  public interface DragListener {
  }

  public Runnable longPressTask;

  /**
   * At most one long-press task is pending, since the previous one is removed before posting. When
   * it fires it marks the press as long, disables dragging if locked, notifies the listener, then
   * sets touchMoving and dispatches drag start, so the later up or cancel dispatches the matching
   * stop.
   */
  public void postLongPressCheck(long duration) {
    if (longPressTask != null) {
      ThreadUtils.getMainHandler().removeCallbacks(longPressTask);
    }
    longPressTask =
        () -> {

          longPressDetected = true;
          pressStartTime = 0; // 重置状态
          // The lock is read before the listener runs, so dragEnabled reflects the state at the
          // moment the press became long.
          if (isDragLocked()) {
            dragEnabled = false; // 禁止拖动
          }
          if (longPressListener != null) {
            AppLog.logInfo("MyMovingWindowDraggableRule", "Long press detected! Toggling lock state");
            longPressListener.onLongPress();
          }
          touchMoving = true;
          dispatchDraggingStartCallback();
        };
    ThreadUtils.getMainHandler().postDelayed(longPressTask, duration);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onDragWindow(EasyWindow<?> window, ViewGroup contentView,
      MotionEvent event) {
    // 处理长按检测逻辑
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      pressStartTime = System.currentTimeMillis();
      rawDownX = event.getRawX();
      rawDownY = event.getRawY();
      longPressDetected = false; // 重置长按标志

      postLongPressCheck(1500); // 1.5秒检测
      AppLog.logDebug("MyMovingWindowDraggableRule", "ACTION_DOWN: long press detection started");
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // 检测移动距离是否过大，如果过大则取消长按检测
      if (!longPressDetected) {
        // Example: down at rawX 100 and a move to 106 gives moveX 6 > 5, so the pending task is
        // removed; this test stops once longPressDetected is true.
        float moveX = Math.abs(event.getRawX() - rawDownX);
        float moveY = Math.abs(event.getRawY() - rawDownY);
        if (moveX > 5 || moveY > 5) {
          if (longPressTask != null) {
            ThreadUtils.getMainHandler().removeCallbacks(longPressTask);
          }
          // pressStartTime acts as a flag here so the cancel is logged only once per gesture.
          if (pressStartTime != 0) {
            AppLog.logDebug("MyMovingWindowDraggableRule", "ACTION_MOVE: movement too large, cancel long press");
            pressStartTime = 0;
          }
        }
      }
    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      // 重置长按检测状态
      pressStartTime = 0;
      longPressDetected = false;
      AppLog.logDebug("MyMovingWindowDraggableRule", "ACTION_UP/CANCEL: reset long press detection");

      // 移除长按检测的Handler任务
      if (longPressTask != null) {
        ThreadUtils.getMainHandler().removeCallbacks(longPressTask);
      }
    }

    // 锁定状态下的拖动检测：检测是否尝试拖动
    if (dragLocked) {
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        float moveX = Math.abs(event.getRawX() - rawDownX);
        float moveY = Math.abs(event.getRawY() - rawDownY);

        // 检测是否尝试拖动（移动距离超过阈值）
        if (moveX > dragSlop +getMinTouchDistance(getPhysicalScreenSize()) || moveY > dragSlop + getMinTouchDistance(getPhysicalScreenSize())) {
          // 尝试拖动，显示锁定提示
          NavWindow.getInstance().refreshLockIcons("");
          AppLog.logDebug("MyMovingWindowDraggableRule", "Locked: trying to drag, showing toast");
        }
      }
      // 确保触摸状态被重置
      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        if (touchMoving) {
          dispatchDraggingStopCallback(); // 长按锁定时已通知拖动开始，这里配对结束
        }
        touchMoving = false;
      }
      return false; // 锁定状态下不处理拖动
    }

    if (dragLocked) {
      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        touchMoving = false; // 确保触摸状态被重置
      }
      return false;
    }

    // 拖动逻辑：支持完全拖动
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // Records where inside the window the finger landed. Example: window x = 100 and rawX =
        // 160 give viewDownX = 60; a later move to rawX = 260 places the window at 260 - 60 = 200.
        int viewX = window.getWindowParams().x;
        int viewY = window.getWindowParams().y;
        float touchX = event.getRawX();
        // getStatusBarOffset returns 0, so the raw Y is used unchanged.
        float touchY = event.getRawY() - getStatusBarOffset();

        viewDownX = touchX - viewX;
        viewDownY = touchY - viewY;
        touchDownX = event.getX();
        touchDownY = event.getY();
        touchMoving = false;
        AppLog.logInfo("MyMovingWindowDraggableRule",
            "onDragWindow() called mViewDownX = " + viewDownX + ", mViewDownY = "
                + viewDownY);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // 若拖动不允许，直接返回当前拖动状态
        if (!dragEnabled) {
          return touchMoving;
        }
        float touchX = event.getRawX();
        float touchY = event.getRawY() - getStatusBarOffset();

        float dialogX = touchX - viewDownX;
        float dialogY = touchY - viewDownY;

        // 完全拖动逻辑：只保留顶部和左侧边界限制
        if (!isAttachedToEdge()) {
          dialogX = Math.max(dialogX, 0); // 左边界限制
          dialogY = Math.max(dialogY, 0); // 顶部边界
        } else {
          // 吸附状态下允许完全拖动
        }

        updateLocation(dialogX, dialogY);

        // 在移动时临时保存
        windowMoveX = (int) dialogX;
        windowMoveY = (int) dialogY;

        // 已在拖动则通知移动，否则超过阈值时标记拖动开始
        if (touchMoving) {
          dispatchDraggingRunningCallback();
        } else if (isFingerMove(touchDownX, event.getX(), touchDownY, event.getY())) {
          touchMoving = true;
          dispatchDraggingStartCallback();
        }
        NavWindow.getInstance()
            .resetRetryCount();
        return touchMoving;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        dragEnabled = true; // 重置拖动允许状态，仅在ACTION_UP和CANCEL时触发

        // 清空拖动时的临时坐标
        windowMoveX = 0;
        windowMoveY = 0;

        // 标记拖动结束（只在确实发生了拖动时调用）
        if (touchMoving) {
          dispatchDraggingStopCallback();
          // 拖动结束后立即调整窗口位置，确保在正确边界内
          applyWindowBounds(window, contentView, true);
          saveWindowPosition(window);
        }

        AppLog.logInfo("MyMovingWindowDraggableRule", "onDragWindow() called up, mTouchMoving = " + touchMoving);
        // The result is captured before clearing, so this up reports whether the gesture was a
        // drag while the next gesture starts with touchMoving false.
        try {
          boolean result = touchMoving;
          touchMoving = false;
          return result;
        } finally {
          // 确保状态被重置
          touchMoving = false;
        }
      }
    }
    return touchMoving;
  }

  public void adjustWindowPosition(EasyWindow<?> window, ViewGroup contentView) {
    applyWindowBounds(window, contentView, false);
  }

  /**
   * 窗口位置调整的基础逻辑
   *
   * @param window      目标窗口
   * @param contentView 内容视图
   * @param dragEnded    拖动结束时调用为 true
   */
  public void applyWindowBounds(EasyWindow<?> window, ViewGroup contentView, boolean dragEnded) {
    try {
      // Returns with no change when CarTypeUtil reports a recognized car type.
      if (CarTypeUtil.INSTANCE.isCarRecognized()) {
        AppLog.logDebug("MyMovingWindowDraggableRule", "adjust哪吒汽车直接不处理");
        return;
      }

      if (window == null || contentView == null) {
        return;
      }

      // 边界限制逻辑
      int x = window.getWindowParams().x;
      int y = window.getWindowParams().y;
      int originX = x;
      int originY = y;

      View rootView;
      // Window mode 1 measures ll_guide_root, any other mode rl_root; if that id is absent the
      // null view throws inside the try and the error is only logged.
      if (NavWindow.getInstance().getWindowMode() == 1) {
        rootView = window.getContentView().findViewById(R.id.ll_guide_root);
      } else {
        rootView = window.getContentView().findViewById(R.id.rl_root);
      }

      int viewWidth = rootView.getWidth();
      // The root view is treated as centered in contentView. With contentView 400 wide and a root
      // 300 wide, rootInset = 50 and appWidth = 350, so x = -50 + 5dp places the visible root 5dp
      // from the left screen edge.
      int rootInset = (contentView.getWidth() - viewWidth) / 2;

      int appWidth = contentView.getWidth() - rootInset;
      int appHeight = contentView.getHeight();
      int wt = getScreenWidth();
      int ht = getScreenHeight();
      if (appWidth <= 0 || appHeight <= 0) {
        // 窗口尺寸异常，不做调整
        AppLog.logError("MyMovingWindowDraggableRule", "adjustWindowPosition: window size is 0- 重新赋值");

      } else {
        boolean needsAdjustment = false;

        // With fw_nav_text 1 the top limit is y = 0; otherwise the window may sit up to 25dp,
        // scaled by the current view scale, above the top. Bottom example: screen height 1080 and
        // appHeight 200 turn y = 950 into 880.
        int fw_nav_text = UserSettingsManager.getInstance().getSettings().getFloat_win().getFw_nav_text();
        float density = ViewScaleUtil.getCurrentScale(AppContext.getContext());
        // 垂直边界调整：底部使用屏幕高度判断
        if (fw_nav_text == 1 ? y < 0 : y < -ScreenUtil.dpToPx(25F * density)) {
          // 超出顶部时限制位置，fw_nav_text 为 1 时顶格
          y = fw_nav_text == 1 ? 0 : -ScreenUtil.dpToPx(25F * density);
          needsAdjustment = true;
        } else if (y + appHeight > ht) {
          y = ht - appHeight; // 限制底部距离
          needsAdjustment = true;
        }

        // 水平边界调整：右侧使用屏幕宽度判断
        if (x < 0) {
          if (x + appWidth > edgeThreshold) {
            // targetX is the root's left edge on screen; integer division can make it differ by
            // one from rootInset + x.
            int targetX = contentView.getWidth() / 2 - viewWidth / 2 + x;
            if (targetX - ScreenUtil.dpToPx(5F) < 0) {
              x = -rootInset + ScreenUtil.dpToPx(5F);
              needsAdjustment = true;
            }
          } else {
            if (NavWindow.getInstance().getWindowMode() == 1) {
              x = -rootInset + ScreenUtil.dpToPx(5F);
            } else {
              x = -rootInset + ScreenUtil.dpToPx(5F);
            }
            needsAdjustment = true;
          }
        } else if (x + appWidth > wt) {
          // In mode 2 with the hide icon showing and at most edgeThreshold right of x, the window
          // may hang off the right but keeps at least 60dp visible; otherwise the root's right
          // edge goes 5dp inside, e.g. screen 1920, appWidth 350, 5dp = 10px give x = 1560.
          if ((wt - x <= edgeThreshold) && (NavWindow.getInstance().getWindowMode() == 2 && NavWindow.getInstance().isHideIconShowing())) {
            // 距右侧最多保留 60dp
            if (x > wt - ScreenUtil.dpToPx(60F)) {
              x = wt - ScreenUtil.dpToPx(60F);
              needsAdjustment = true;
            }

          } else {
            x = wt - appWidth - ScreenUtil.dpToPx(5F); // 确保右侧完全在屏幕内
            needsAdjustment = true;
          }
        }

        // 只有在确实需要调整时才执行实际操作
        if (needsAdjustment) {
          // needsAdjustment can be set while the clamped value equals the original, as when x
          // already sits at -rootInset + 5dp; nothing is moved or saved then.
          if (x == originX && y == originY) {
            // 坐标没有变化，无需调整
            return;
          }
          AppLog.logDebug("MyMovingWindowDraggableRule", "adjustWindowPosition: adjusting from (" + originX + ", " + originY + ") to (" + x + ", " + y + "), window size: " + appWidth + "x" + appHeight);
          // The window is moved first so saveWindowPosition reads the new params.
          updateLocation(x, y);

          saveWindowPosition(window);
        }
      }
    } catch (Exception e) {
      // Any exception from measuring, the settings lookup or moving is logged and swallowed.
      AppLog.logError("MyMovingWindowDraggableRule", "adjustWindowPosition() error: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public int getWindowMoveX() {
    return windowMoveX;
  }

  /**
   * Returns the Y counterpart of getWindowMoveX, which is 0 outside a drag.
   */
  public int getLastDragY() {
    return windowMoveY;
  }

  /**
   * The move clamp treats the window as edge-attached whenever the base class allows moving off
   * screen.
   */
  public boolean isAttachedToEdge() {
    return isSupportMoveOffScreen();
  }

  public int getStatusBarOffset() {
    return 0;
  }

  @Override
  public int getScreenWidth() {
    return ScreenUtil.getDefaultScreenWidth();
  }

  @Override
  public int getScreenHeight() {
    return ScreenUtil.getDefaultScreenHeight();
  }

  public boolean isDragLocked() {
    return dragLocked;
  }

  /**
   * 设置拖动锁定状态
   *
   * @param locked true锁定，false解锁
   */
  public void setDragLocked(boolean locked) {
    // Only a real change is logged; locking mid-drag clears touchMoving, so the locked up/cancel
    // handling finds no drag to stop and dispatches no stop callback.
    if (dragLocked != locked) {
      this.dragLocked = locked;
      AppLog.logInfo("MyMovingWindowDraggableRule", "setDragLocked: " + (locked ? "锁定" : "解锁"));

      // 如果正在拖动，立即终止拖动
      if (locked && touchMoving) {
        touchMoving = false;
      }
    }
  }

  /**
   * 设置长按监听器
   */
  public void setLongPressListener(LongPressListener listener) {
    this.longPressListener = listener;
  }

  /**
   * 设置拖动监听器
   */
  public void setDragListener(DragListener listener) {
    this.dragListener = listener;
  }

  @Override
  public float getMinTouchDistance(double dp) {
    // Example: a base distance of 8 becomes 16, which the locked-drag test adds to dragSlop.
    return super.getMinTouchDistance(dp) * 2;
  }

  /**
   * Values go to the "window" preferences file. The center is x + getWindowViewWidth() / 2, so x = 100 with a width of
   * 300 stores 250.
   */
  public void saveWindowPosition(EasyWindow<?> window) {
    try {
      // Reads the window's current params, so it must run after any updateLocation it should
      // record.
      int x = window.getWindowParams().x;
      int y = window.getWindowParams().y;

      // 显式指定文件名
      SpHelper.putInt("window", "nav_window_x", x);
      SpHelper.putInt("window", "nav_window_y", y);
      SpHelper.putInt("window", "nav_window_center_x", x + (window.getWindowViewWidth() / 2));

      // The view width is stored alongside the position under nav_window_guid_width.
      SpHelper.putInt("window", "nav_window_guid_width", window.getWindowViewWidth());

      AppLog.logDebug("MyMovingWindowDraggableRule", "保存悬浮窗位置: x = " + x + ", y = " + y + ",cx=" + (x + (window.getWindowViewWidth() / 2)) + " with/2:" + (window.getWindowViewWidth() / 2));
    } catch (Exception e) {
      AppLog.logError("MyMovingWindowDraggableRule", "保存悬浮窗位置失败: " + e.getMessage());
    }

    // 清空拖动时的临时坐标
    windowMoveX = 0;
    // The temporary drag coordinates are cleared even when a preference write threw.
    windowMoveY = 0;
  }
}
