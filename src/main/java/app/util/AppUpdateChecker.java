package app.util;

import android.text.TextUtils;

import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;

public class AppUpdateChecker {


    /**
     * Each outcome ends in at most one onResult call. A null callback drops the result.
     */
    public static void checkForUpdate(UpdateCallback callback) {
        NavApi.getInstance().getAppVersion(new ApiCallback<AppVersionData>() {
            @Override
            public void onSuccess(ApiResponse<AppVersionData> response) {
                if (response != null && response.getData() != null) {
                    // An update is judged only by a non-blank download URL, not by comparing
                    // versions. With a blank or missing URL the data is still passed, but with
                    // hasUpdate false.
                    if (response.getData().getUrl() != null && !TextUtils.isEmpty(response.getData().getUrl().trim())) {
                        if (callback != null) {
                            callback.onResult(true, response.getData());
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false, response.getData());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                // A network failure and missing data both report (false, null), so callers cannot
                // tell them apart.
                AppLog.logError("UpdateUtil", "检查更新失败: " + error);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * 更新检查回调接口
     */
    public interface UpdateCallback {
        /**
         * @param hasUpdate 是否有更新
         * @param appVersion 更新信息（有更新时不为null）
         */
        void onResult(boolean hasUpdate, AppVersionData appVersion);
    }
}
