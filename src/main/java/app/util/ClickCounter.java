/*
 * Detects a burst of rapid clicks: registerClick counts clicks that arrive within timeoutMillis of
 * each other and invokes onTriggered once the count reaches clickThreshold. Each click also posts
 * a delayed reset on the main-thread Handler, so the count clears on its own after a quiet spell.
 * Both paths go through reset(), which clears the count, removes the pending reset and invokes
 * onReset. The chainable setters configure a detector. Companion hands out one lazily created
 * shared detector, or wires a new, separately configured detector to a View's click listener.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * 基于时间窗口的快速连击检测器，支持链式配置。
 */
public final class ClickCounter {

  /**
   * Shared detector returned by Companion.getDetector; volatile so the double-checked lock there
   * sees a fully built instance.
   */
  public static volatile ClickCounter instance;

  public final Handler handler = new Handler(Looper.getMainLooper());
  public int clickThreshold = 5;
  public long timeoutMillis = 1000;
  public boolean resetOnTrigger = true;
  public boolean notifyProgress = false;
  /**
   * Holds the most recently posted timeout reset so it can be removed before a new one is posted
   * or when the count is cleared.
   */
  public Runnable resetRunnable;
  public int clickCount;
  public long lastClickTime;
  public kotlin.jvm.functions.Function0<kotlin.Unit> onTriggered;
  public kotlin.jvm.functions.Function0<kotlin.Unit> onReset;
  public kotlin.jvm.functions.Function2<? super Integer, ? super Integer, kotlin.Unit> onProgress;
  public static final Companion companion = new Companion();

  public ClickCounter() {
  }

  /**
   * 累积点击并在达到阈值时触发回调。
   */
  public final boolean registerClick() {
    long now = System.currentTimeMillis();
    // After a reset lastClickTime is 0, so the first click of a burst also passes through reset
    // and fires onReset. Example with timeout 1000: clicks at 0, 400 and 1500 ms count 1, 2, then
    // reset and 1, because 1500 - 400 = 1100 > 1000.
    if (now - lastClickTime > timeoutMillis) {
      reset();
    }

    clickCount++;
    lastClickTime = now;

    if (notifyProgress) {
      kotlin.jvm.functions.Function2<? super Integer, ? super Integer, kotlin.Unit> progress = onProgress;
      if (progress != null) {
        progress.invoke(clickCount, clickThreshold);
      }
    }
    // Reposting on every click pushes the automatic reset back, so the count clears timeoutMillis
    // after the last click even if no further click arrives.
    scheduleReset();

    // Uses >=, so with resetOnTrigger false the count keeps rising and every further click inside
    // the window returns true and fires onTriggered again.
    boolean reached = clickCount >= clickThreshold;
    if (reached) {
      kotlin.jvm.functions.Function0<kotlin.Unit> callback = onTriggered;
      if (callback != null) {
        callback.invoke();
      }
      // reset here also removes the delayed reset posted just above, so no second onReset follows
      // from it.
      if (resetOnTrigger) {
        reset();
      }
    }
    return reached;
  }

  /**
   * 清除当前计数状态。
   */
  public final void reset() {
    clickCount = 0;
    lastClickTime = 0;
    Runnable pending = resetRunnable;
    if (pending != null) {
      handler.removeCallbacks(pending);
    }
    kotlin.jvm.functions.Function0<kotlin.Unit> resetCallback = onReset;
    if (resetCallback != null) {
      resetCallback.invoke();
    }
  }

  /**
   * 设置是否在达到阈值后自动重置累积。
   */
  public final ClickCounter setResetOnTrigger(boolean reset) {
    this.resetOnTrigger = reset;
    return this;
  }

  /**
   * 覆盖点击事件之间的超时时间。
   */
  public final ClickCounter setTimeoutMillis(long millis) {
    this.timeoutMillis = millis;
    return this;
  }

  /**
   * 设置达到阈值时的回调。
   */
  public final ClickCounter setOnTriggered(kotlin.jvm.functions.Function0<kotlin.Unit> block) {
    this.onTriggered = block;
    return this;
  }

  /**
   * 覆盖默认触发阈值。
   */
  public final ClickCounter setClickThreshold(int threshold) {
    this.clickThreshold = threshold;
    return this;
  }

  /**
   * 是否在每次点击时同时通知进度。
   */
  public final ClickCounter setProgressEnabled(boolean enabled) {
    this.notifyProgress = enabled;
    return this;
  }

  /**
   * 重建超时重置任务。
   */
  public final void scheduleReset() {
    Runnable pending = resetRunnable;
    if (pending != null) {
      handler.removeCallbacks(pending);
    }
    final ClickCounter self = this;
    // The runnable runs on the main looper and calls resetTask, so a timeout reset always happens
    // on the main thread.
    resetRunnable = () -> resetTask(self);
    handler.postDelayed(resetRunnable, timeoutMillis);
  }

  /**
   * 全局单例管理，保证线程安全。
   */
  public static final class Companion {
    public Companion() {
    }

    /**
     * Double-checked locking on the Companion: the unlocked read skips the lock once created, and
     * the second read inside the lock keeps two threads from each building a detector.
     */
    public final ClickCounter getDetector() {
      ClickCounter existing = ClickCounter.getInstance();
      if (existing == null) {
        synchronized (this) {
          existing = ClickCounter.getInstance();
          if (existing == null) {
            existing = new ClickCounter();
            ClickCounter.setInstance(existing);
          }
        }
      }
      return existing;
    }

    /**
     * Each attach gets a detector of its own, so views attached earlier keep their threshold,
     * timeout, flags, callback and count.
     */
    public final ClickCounter attach(View view, int clicks, long timeoutMs, boolean autoReset, boolean showProgress, kotlin.jvm.functions.Function0<kotlin.Unit> onTriggered) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onTriggered, "onTriggered");
      ClickCounter detector = new ClickCounter();
      detector.setClickThreshold(clicks);
      detector.setTimeoutMillis(timeoutMs);
      detector.setResetOnTrigger(autoReset);
      detector.setProgressEnabled(showProgress);
      detector.setOnTriggered(onTriggered);
      // Replaces any click listener already set on the view; every click feeds registerClick of
      // this detector alone.
      view.setOnClickListener(v -> handleClick(detector, v));
      return detector;
    }

    public static ClickCounter attachWithDefaults(Companion companion, View view, int clicks, long timeoutMs, boolean autoReset, boolean showProgress, kotlin.jvm.functions.Function0 onTriggered, int mask, Object marker) {
      // Each set bit in mask swaps in a default: 2 gives 10 clicks, 4 gives 1000 ms, 8 turns auto
      // reset on, 16 turns progress on. Example: mask 6 with clicks 3 and timeout 500 attaches
      // with 10 clicks and 1000 ms.
      return companion.attach(
          view,
          (mask & 2) != 0 ? 10 : clicks,          (mask & 4) != 0 ? 1000L : timeoutMs,          (mask & 8) != 0 ? true : autoReset,          (mask & 16) != 0 ? true : showProgress,         onTriggered
      );
    }

    public static final void handleClick(ClickCounter detector, View view) {
      detector.registerClick();
    }
  }

  public static final ClickCounter getInstance() {
    return instance;
  }

  public static final void setInstance(ClickCounter counter) {
    instance = counter;
  }

  public static final void resetTask(ClickCounter counter) {
    counter.reset();
  }
}
