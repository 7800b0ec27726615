// Stand-in for EasyWindow's OnWindowDraggingCallback (com.hjq.window.draggable.callback): drag start/running/stop.
package com.hjq.window.draggable.callback;

import com.hjq.window.EasyWindow;

public interface OnWindowDraggingCallback {
    default void onWindowDraggingStart(EasyWindow<?> easyWindow) {
    }

    default void onWindowDraggingRunning(EasyWindow<?> easyWindow) {
    }

    default void onWindowDraggingStop(EasyWindow<?> easyWindow) {
    }
}
