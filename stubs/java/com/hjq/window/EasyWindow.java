// Stand-in for EasyWindow (com.hjq.window): a floating window whose root layout is added to WindowManager.
package com.hjq.window;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hjq.window.draggable.BaseWindowDraggableRule;

@SuppressWarnings("unchecked")
public class EasyWindow<X extends EasyWindow<?>> {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final FrameLayout mRootLayout;
    private WindowManager mWindowManager;
    private final WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
    private boolean mShowing;
    private BaseWindowDraggableRule mWindowDraggableRule;
    private final Runnable mShowTask = this::show;
    private final Runnable mUpdateTask = this::update;

    /** A global window over other apps (needs the overlay permission). */
    public EasyWindow(Application application) {
        mContext = application;
        mRootLayout = new FrameLayout(application);
        mWindowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // TYPE_APPLICATION_OVERLAY is set on every Android version here. The library uses
        // TYPE_PHONE below Android 8.0, where the overlay type does not exist.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        mWindowParams.packageName = application.getPackageName();
    }

    public X setContentView(int layoutId) {
        View view = LayoutInflater.from(mContext).inflate(layoutId, mRootLayout, false);
        mRootLayout.removeAllViews();
        mRootLayout.addView(view);
        postUpdate();
        return (X) this;
    }

    public X setWindowLocation(int gravity, int x, int y) {
        mWindowParams.gravity = gravity;
        mWindowParams.x = x;
        mWindowParams.y = y;
        postUpdate();
        return (X) this;
    }

    public X setWindowSize(int width, int height) {
        mWindowParams.width = width;
        mWindowParams.height = height;
        View contentView = getContentView();
        if (contentView != null && contentView.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            contentView.setLayoutParams(layoutParams);
        }
        postUpdate();
        return (X) this;
    }

    public X setBackgroundDimAmount(float amount) {
        if (amount < 0 || amount > 1) {
            throw new IllegalArgumentException("amount must be a value between 0 and 1");
        }
        mWindowParams.dimAmount = amount;
        if (amount != 0) {
            addWindowFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            removeWindowFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return (X) this;
    }

    public X setOutsideTouchable(boolean touchable) {
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return touchable ? addWindowFlags(flags) : removeWindowFlags(flags);
    }

    public X addWindowFlags(int flags) {
        mWindowParams.flags |= flags;
        postUpdate();
        return (X) this;
    }

    public X removeWindowFlags(int flags) {
        mWindowParams.flags &= ~flags;
        postUpdate();
        return (X) this;
    }

    public boolean hasWindowFlags(int flags) {
        return (mWindowParams.flags & flags) != 0;
    }

    /** Clicks on the root layout; a drag on the same layout swallows the click. */
    public X setOnClickListener(final OnWindowViewClickListener<? extends View> listener) {
        removeWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mRootLayout.setClickable(true);
        mRootLayout.setOnClickListener(v -> ((OnWindowViewClickListener<View>) listener).onClick(this, v));
        return (X) this;
    }

    /** The rule gets the root layout's touches while the window shows; null turns dragging off. */
    public X setWindowDraggableRule(BaseWindowDraggableRule rule) {
        if (mWindowDraggableRule != null) {
            mWindowDraggableRule.stop();
        }
        mWindowDraggableRule = rule;
        if (rule != null) {
            removeWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (mShowing) {
                rule.start(this);
            }
        }
        return (X) this;
    }

    public X setWindowManager(WindowManager windowManager) {
        mWindowManager = windowManager;
        return (X) this;
    }

    public void show() {
        if (mRootLayout.getChildCount() == 0) {
            throw new IllegalArgumentException("WindowParams and view cannot be empty");
        }
        if (mShowing) {
            update();
            return;
        }
        try {
            mWindowManager.addView(mRootLayout, mWindowParams);
            mShowing = true;
            if (mWindowDraggableRule != null) {
                mWindowDraggableRule.start(this);
            }
        } catch (IllegalStateException | IllegalArgumentException | WindowManager.BadTokenException e) {
            // For example the view is still attached to another window manager.
            e.printStackTrace();
        }
    }

    public void delayShow(long delayMillis) {
        HANDLER.removeCallbacks(mShowTask);
        HANDLER.postDelayed(mShowTask, delayMillis);
    }

    public void cancel() {
        HANDLER.removeCallbacks(mShowTask);
        if (!mShowing) {
            return;
        }
        try {
            mWindowManager.removeViewImmediate(mRootLayout);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            mShowing = false;
        }
    }

    public void update() {
        if (!mShowing) {
            return;
        }
        try {
            mWindowManager.updateViewLayout(mRootLayout, mWindowParams);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /** An update on the main thread, so setters may be called from any thread. */
    public void postUpdate() {
        if (mShowing) {
            HANDLER.removeCallbacks(mUpdateTask);
            HANDLER.post(mUpdateTask);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public Context getContext() {
        return mContext;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return mWindowParams;
    }

    public ViewGroup getRootLayout() {
        return mRootLayout;
    }

    public View getContentView() {
        return mRootLayout.getChildCount() == 0 ? null : mRootLayout.getChildAt(0);
    }

    public int getWindowViewWidth() {
        return mRootLayout.getWidth();
    }

    public <V extends View> V findViewById(int id) {
        return mRootLayout.findViewById(id);
    }
}
