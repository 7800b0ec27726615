/*
 * Overlay window that can be moved to another display by handing EasyWindow that display's window
 * manager. setScreenNum resolves the display through getDisplayContext and, when the window is
 * already up, cancels it first, so the caller must show it again afterwards.
 */
package app.window;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.hjq.window.EasyWindow;

/**
 * The overlay window of the nav bar and the guide. It can be put on another display of the car
 * (the "display"/"screen_num" setting).
 */
public class NavFloatWindow extends EasyWindow<NavFloatWindow> {

    public NavFloatWindow(Application application) {
        super(application);
    }

    /**
     * Shows the window on the display with this id. A window already showing is taken down first,
     * as it belongs to the old display's window manager.
     */
    public NavFloatWindow setScreenNum(int screenNum) {
        if (isShowing()) {
            cancel();
        }
        return setWindowManager((WindowManager) getDisplayContext(screenNum).getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * The context of the display with this id; 0 or an id with no display gives the application
     * context (the default display).
     */
    public Context getDisplayContext(int screenNum) {
        // Id 0 skips the DisplayManager lookup.
        Display display = screenNum == 0 ? null
                : ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(screenNum);
        // Example: id 2 with no display attached gives null from getDisplay, so the window stays
        // on the default display.
        return display == null ? getContext() : getContext().createDisplayContext(display);
    }
}
