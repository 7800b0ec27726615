/*
 * Drags the app's floating window with touch: a press records the raw pointer position and the
 * window's layout x/y, each move shifts the window by the whole-pixel pointer change, and release
 * or cancel settles the window and saves its position. Listener callbacks start only once the
 * pointer has moved more than 5 pixels on either axis from the press point. The saved preference
 * keys carry AppContext's key suffix.
 */
package com.aldanix.nav.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.aldanix.nav.feature.floating.FloatingCore;
import com.aldanix.nav.feature.floating.FloatingWindowHelper;

import floatwindow.FloatWindow;

public class DraggableControlView extends View {

    /**
     * onDragStart fires at most once per gesture when the threshold is crossed, onDragMove gets
     * integer deltas on each later move, and onDragEnd fires only if a drag had started.
     */
    public interface DragListener {
        void onDragStart();
        void onDragMove(int dx, int dy);
        void onDragEnd();
    }

    public DragListener dragListener;

    public float lastRawX;
    public float lastRawY;
    public float downRawX;
    public float downRawY;
    /**
     * The window position is captured at press and advanced by each move's truncated delta;
     * updatePosition gets these values, not the pointer coordinates.
     */
    public int windowX;
    public int windowY;
    public boolean dragging = false;


    public DraggableControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableClick();
    }
    public final void enableClick() {
        this.setClickable(true);
    }
    /**
     * Reads x/y from the window params and writes four ints under "window"; any exception is
     * logged and swallowed.
     */
    public void saveWindowPosition(FloatWindow<?> window) {
        if (window == null) return;
        try {
            int x = window.getParams().x;
            int y = window.getParams().y;

            Prefs.putInt("window","nav_window_x" + AppContext.getKeySuffix(), x);
            Prefs.putInt("window","nav_window_y" + AppContext.getKeySuffix(), y);
            // The centre is x plus half the width using integer division, e.g. x=100 and width=301
            // give 250.
            Prefs.putInt("window","nav_window_center_x" + AppContext.getKeySuffix(), ((x + window.getWidth() / 2)));
            Prefs.putInt("window","nav_window_guid_width" + AppContext.getKeySuffix(), window.getWidth());
            AppLogger.info("DraggableControlView","保存悬浮窗位置:touch drag x = " + x + ", y = " + y+",cx="+(x+window.getWidth()/2)+" with/2:"+window.getWidth()/2);
        } catch (Exception e) {
            AppLogger.error("DraggableControlView","保存悬浮窗位置失败:touch drag " + e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downRawX = lastRawX;
                downRawY = lastRawY;
                // 获取窗口初始位置
                windowX = FloatingCore.manager.getInstance().getWindow().getParams().x;
                windowY = FloatingCore.manager.getInstance().getWindow().getParams().y;
                dragging = false; // 重置拖动状态
                return true;
            case MotionEvent.ACTION_MOVE:
                float newRawX = event.getRawX();
                float newRawY = event.getRawY();
                // Deltas are taken from lastRawX/Y, not the press point, so each event adds only
                // the change since the previous step.
                float dx = newRawX - lastRawX;
                float dy = newRawY - lastRawY;

                // The window moves by whole pixels; the fractional rest stays in lastRawX/Y
                // below and is carried into the next step.
                windowX += (int) dx;
                windowY += (int) dy;

                // 拖动触发器：判断是否正式开始拖动（按下以来的总距离）
                if (!dragging && (Math.abs(newRawX - downRawX) > 5 || Math.abs(newRawY - downRawY) > 5)) {
                    // For example, a pointer at (+3, +6) from the press starts dragging because 6
                    // > 5, but the window has already been moving before that.
                    dragging = true;
                    if (dragListener != null) {
                        dragListener.onDragStart();
                    }
                }

                if (dragging && dragListener != null) {
                    // The listener gets the same truncated deltas as the window, e.g. dx=2.7 sends
                    // 2.
                    dragListener.onDragMove((int) dx, (int) dy);
                }

                FloatingCore.manager.getInstance().getWindow().updatePosition(windowX, windowY);
                lastRawX += (int) dx;
                lastRawY += (int) dy;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && dragListener != null) {
                    dragListener.onDragEnd();
                }
                dragging = false;
                FloatingWindowHelper.settlePosition();
                // This save reads the params after settlePosition returns, so it stores whatever
                // position the settle step leaves.
                saveWindowPosition(FloatingCore.manager.getInstance().getWindow());
                return true;
            default:
                // Other actions, such as a second pointer going down, fall through to View's
                // default handling.
                return super.onTouchEvent(event);
        }
    }

    public void setOnDragListener(DragListener listener) {
        this.dragListener = listener;
    }
}
