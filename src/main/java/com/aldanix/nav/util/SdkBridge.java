/*
 * Routes a page name to the screen that shows it: only the VIP page name, with a FragmentActivity,
 * opens the VIP web dialog through ActiveManager, and anything else is logged as a warning and
 * ignored.
 */
package com.aldanix.nav.util;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.util.ActiveManager;
import app.util.AppLog;

/**
 * Opens an app page by its name from places that only hold an Activity.
 */
public final class SdkBridge {

    /** The VIP member page (the H5 member page in VipWebviewDialog). */
    public static final String PAGE_VIP_EXP = "vipExp";

    public static void openPage(Activity activity, String page) {
        if (PAGE_VIP_EXP.equals(page) && activity instanceof FragmentActivity) {
            ActiveManager.Companion.getInstance().showVipWebviewDialog((FragmentActivity) activity, page);
        } else {
            AppLog.logWarn("SdkBridge", "openPage() cannot open " + page + " from " + activity);
        }
    }
}
