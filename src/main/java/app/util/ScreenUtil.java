/*
 * Converts dp to pixels and reports screen sizes, choosing between the application context and a
 * chosen display's context by the stored screen_num preference. getDefaultScreenHeight and
 * getDefaultScreenWidth share that choice and read pixel sizes from the context's DisplayMetrics.
 * reportDeviceInfo sends display details to the backend and records success in preferences.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.guide.NavWindowManager;

public class ScreenUtil {

    public static int dpToPx(float dp) {
        return convertDpToPx(AppContext.getContext(), dp);
    }

    public static int convertDpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to nearest; for example 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }


    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }


    public static int getDefaultScreenHeight() {
        int screenNum = SpHelper.getInt("display", "screen_num", 0);
        Context context;
        // Screen 0, or no navigation window yet, falls back to the application context; otherwise
        // the size comes from the window's context for that display.
        if (screenNum == 0 || NavWindowManager.Companion.getInstance().requireWindow() == null) {
            context = AppContext.getContext();
        } else {
            context = NavWindowManager.Companion.getInstance().requireWindow().getDisplayContext(screenNum);
        }
        return getScreenHeight(context);
    }


    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getDefaultScreenWidth() {
        int screenNum = SpHelper.getInt("display", "screen_num", 0);
        Context context;
        if (screenNum == 0 || NavWindowManager.Companion.getInstance().requireWindow() == null) {
            context = AppContext.getContext();
        } else {
            context = NavWindowManager.Companion.getInstance().requireWindow().getDisplayContext(screenNum);
        }
        return getScreenWidth(context);
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * On success sets screen_num_has_submit to 1 in the display table; on failure it logs and
     * shows the error text as a toast, leaving the flag unchanged.
     */
    public static void reportDeviceInfo(Display[] displayList) {

        NavApi.getInstance().submitDeviceExtra(displayList,new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> apiResponse) {
                SpHelper.putInt("display", "screen_num_has_submit", 1);
            }

            @Override
            public void onFailure(String errorMsg) {
                AppLog.logError("ScreenUtil","reportDeviceInfo failed: " + errorMsg);
                ToastUtil.showToast(errorMsg);
            }
        });
    }

}
