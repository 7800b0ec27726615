// Stand-in for EasyWindow's OnWindowViewClickListener (com.hjq.window): a click on a window's view.
package com.hjq.window;

import android.view.View;

public interface OnWindowViewClickListener<V extends View> {
    void onClick(EasyWindow<?> easyWindow, V view);
}
