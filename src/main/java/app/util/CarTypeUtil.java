/*
 * Checks about the car the app runs in: whether the car's theme-manager package is installed,
 * whether the system is in night mode, and whether Build.MODEL or Build.PRODUCT contains the model
 * string.
 */
package app.util;

import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Car model checks for the Neta (Hozon) head units: the car is recognised by the Hozon theme
 * manager being installed, the EP32 by its model name.
 */
public final class CarTypeUtil {

    public static final CarTypeUtil INSTANCE = new CarTypeUtil();

    /** Sends the ACTION_HOZON_THEME_CHANGED broadcast NezaThemeReceiver listens to. */
    public static final String HOZON_THEME_MANAGER = "com.hozonauto.thememanager";

    public final boolean isCarRecognized() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. A null
            // context throws NullPointerException instead, which the generic branch catches and
            // logs.
            AppContext.getContext().getPackageManager().getPackageInfo(HOZON_THEME_MANAGER, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            AppLog.logError("CarTypeUtil", "isCarRecognized() error: " + e.getMessage());
            return false;
        }
    }

    /**
     * The car's theme manager switches the system night mode, so the car theme is read from it.
     */
    public final boolean isNightTheme() {
        // Delegates wholly to NightModeHelper, so it gives the same answer on any device.
        return NightModeHelper.INSTANCE.isNightMode();
    }

    public final boolean isEp32() {
        // Null Build fields become empty strings, so toUpperCase never sees null.
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        // The match ignores case and finds the model string anywhere in either field.
        return model.toUpperCase().contains("EP32") || product.toUpperCase().contains("EP32");
    }
}
