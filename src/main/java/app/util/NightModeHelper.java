/*
 * Reports whether the system-wide configuration is in night mode, reading the uiMode night bits
 * from the system Resources rather than from an app context.
 */
package app.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class NightModeHelper {
    public static final NightModeHelper INSTANCE = new NightModeHelper();

    public final boolean isNightMode() {
        int flags = Resources.getSystem().getConfiguration().uiMode;
        return (flags & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
