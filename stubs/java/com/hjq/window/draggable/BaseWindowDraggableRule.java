// Stand-in for EasyWindow's drag rule base (com.hjq.window.draggable): gets the window's touches and moves it.
package com.hjq.window.draggable;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.callback.OnWindowDraggingCallback;

/**
 * In the library getMinTouchDistance (IWindowAuxiliary) and isSupportMoveOffScreen (IWindowDraggableRule)
 * are interface defaults; here they sit on the base class.
 */
public abstract class BaseWindowDraggableRule implements View.OnTouchListener {
    private EasyWindow<?> mEasyWindow;
    private ViewGroup mRootLayout;
    private OnWindowDraggingCallback mOnWindowDraggingCallback;
    private int mScreenWidth;
    private int mScreenHeight;
    private double mScreenPhysicalSize;

    /** Called when the window shows: the rule starts getting the root layout's touches. */
    public void start(EasyWindow<?> easyWindow) {
        mEasyWindow = easyWindow;
        mRootLayout = easyWindow.getRootLayout();
        mRootLayout.setOnTouchListener(this);
        refreshWindowInfo();
    }

    public void stop() {
        if (mRootLayout != null) {
            mRootLayout.setOnTouchListener(null);
        }
        mEasyWindow = null;
        mRootLayout = null;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (mEasyWindow == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            refreshWindowInfo();
        }
        return onDragWindow(mEasyWindow, mRootLayout, event);
    }

    /** Returns true to consume the touch (a drag), which also keeps it from becoming a click. */
    public abstract boolean onDragWindow(EasyWindow<?> easyWindow, ViewGroup rootLayout, MotionEvent event);

    private void refreshWindowInfo() {
        Rect frame = new Rect();
        mRootLayout.getWindowVisibleDisplayFrame(frame);
        mScreenWidth = frame.width();
        mScreenHeight = frame.height();
        DisplayMetrics metrics = mRootLayout.getResources().getDisplayMetrics();
        mScreenPhysicalSize = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    /** Moves the window's top-left corner to x, y (screen pixels). */
    public void updateLocation(float x, float y) {
        if (mEasyWindow == null) {
            return;
        }
        WindowManager.LayoutParams params = mEasyWindow.getWindowParams();
        int gravity = Gravity.LEFT | Gravity.TOP;
        if (params.gravity == gravity && params.x == (int) x && params.y == (int) y) {
            return;
        }
        params.gravity = gravity;
        params.x = (int) x;
        params.y = (int) y;
        mEasyWindow.update();
    }

    /** The smallest finger movement that counts as a drag: 1dp per 15 inches of screen diagonal. */
    public float getMinTouchDistance(double screenPhysicalSize) {
        int dp = screenPhysicalSize > 0 ? (int) Math.ceil(screenPhysicalSize / 15) : 1;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public boolean isFingerMove(float downX, float upX, float downY, float upY) {
        float minTouchSlop = getMinTouchDistance(mScreenPhysicalSize);
        return Math.abs(downX - upX) >= minTouchSlop || Math.abs(downY - upY) >= minTouchSlop;
    }

    /** The screen's diagonal in inches, as measured when the window showed or was last touched. */
    protected double getPhysicalScreenSize() {
        return mScreenPhysicalSize;
    }

    /** Whether the window may leave the screen (FLAG_LAYOUT_NO_LIMITS). */
    public boolean isSupportMoveOffScreen() {
        return mEasyWindow != null && mEasyWindow.hasWindowFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void setOnWindowDraggingCallback(OnWindowDraggingCallback callback) {
        mOnWindowDraggingCallback = callback;
    }

    public void dispatchDraggingStartCallback() {
        if (mEasyWindow != null && mOnWindowDraggingCallback != null) {
            mOnWindowDraggingCallback.onWindowDraggingStart(mEasyWindow);
        }
    }

    public void dispatchDraggingRunningCallback() {
        if (mEasyWindow != null && mOnWindowDraggingCallback != null) {
            mOnWindowDraggingCallback.onWindowDraggingRunning(mEasyWindow);
        }
    }

    public void dispatchDraggingStopCallback() {
        if (mEasyWindow != null && mOnWindowDraggingCallback != null) {
            mOnWindowDraggingCallback.onWindowDraggingStop(mEasyWindow);
        }
    }
}
