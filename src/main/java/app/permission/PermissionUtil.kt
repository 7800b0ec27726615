/*
 * Intercepts XXPermissions requests to log each stage and to end in a denial instead of an
 * exception. A failed launch calls PermissionFallback.markUnavailable and reports everything as
 * denied, while grants pass straight to the listener. When the system will not ask again, a denial
 * shows a confirm dialog whose PermissionDialogCallback may call gotoSettingPage, and
 * PermissionSettingsCallback then relays the settings page result. A lone denied background
 * location, background sensor or media location permission also shows a toast.
 */
package app.permission

import android.app.Activity
import android.content.ActivityNotFoundException

import com.mojoxing.light.R
import com.aldanix.nav.feature.main.CommonConfirmDialogFragment

import androidx.fragment.app.FragmentActivity

import com.hjq.permissions.XXPermissions
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback

import app.permission2.PermissionLabels
import app.util.AppContext
import app.util.AppLog
import app.util.ToastUtil

class PermissionUtil : IPermissionInterceptor {

    override fun launchPermissionRequest(activity: Activity, allPermissions: List<String>, callback: OnPermissionCallback?) {
        try {
            // Any exception from the default launch is caught, so the request ends as a denial
            // instead of propagating. The debug log is written only when the launch returned
            // normally.
            super.launchPermissionRequest(activity, allPermissions, callback)
            AppLog.logDebug(TAG, "launchPermissionRequest() called with: allPermissions = $allPermissions")
        } catch (e: Exception) {
            PermissionFallback.markUnavailable()
            AppLog.logError(TAG, "launchPermissionRequest() exception, 权限请求降级为不可用: ${e.message}", e)
            // Every requested permission is reported as denied, with doNotAskAgain false.
            callback?.onDenied(allPermissions, false)
        }
    }

    override fun grantedPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        grantedPermissions: List<String>,
        allGranted: Boolean,
        callback: OnPermissionCallback?
    ) {
        AppLog.logDebug(TAG, "grantedPermissionRequest() called with: allPermissions = " +
                "$allPermissions, grantedPermissions = $grantedPermissions, allGranted = [$allGranted]")
        // Only the granted subset is passed on; allGranted tells the listener whether that subset
        // is the whole request.
        callback?.onGranted(grantedPermissions, allGranted)
    }

    override fun deniedPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        deniedPermissions: List<String>,
        doNotAskAgain: Boolean,
        callback: OnPermissionCallback?
    ) {
        AppLog.logWarn(TAG, "deniedPermissionRequest() called with: allPermissions = $allPermissions, " +
                "deniedPermissions = $deniedPermissions, doNotAskAgain = [$doNotAskAgain]")

        // 不再询问：弹窗引导用户到设置页；否则降级为不可用
        if (doNotAskAgain) {
            // This branch does not call onDenied here. The listener hears back only through the
            // dialog callbacks or the settings page result.
            showManualSettingDialog(activity, allPermissions, deniedPermissions, callback)
        } else {
            callback?.onDenied(deniedPermissions, false)
        }

        // The toast does not depend on doNotAskAgain and needs exactly one denied permission: a
        // denial of only ACCESS_BACKGROUND_LOCATION shows its hint, while two denials show none.
        if (deniedPermissions.size == 1) {
            // Any other single permission falls to the else branch, which returns from the whole
            // method, so no toast appears.
            val tip: Int = when (deniedPermissions[0]) {
                "android.permission.ACCESS_BACKGROUND_LOCATION" ->
                    R.string.common_permission_background_location_fail_hint

                "android.permission.BODY_SENSORS_BACKGROUND" ->
                    R.string.common_permission_background_sensors_fail_hint

                "android.permission.ACCESS_MEDIA_LOCATION" ->
                    R.string.common_permission_media_location_hint_fail

                else -> return
            }
            ToastUtil.showToast(tip)
        }
    }

    private fun showManualSettingDialog(
        activity: Activity?,
        allPermissions: List<String>,
        deniedPermissions: List<String>,
        callback: OnPermissionCallback?
    ) {
        // A finishing or destroyed activity gets no dialog, and the listener is not called either.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val deniedNames = PermissionLabels.getPermissionLabels(activity, deniedPermissions)
        // Resolved labels are joined into the message. When none resolve, a generic message
        // without names is used, and the same settings hint is appended to both.
        val baseMessage = if (deniedNames.isNotEmpty()) {
            activity.getString(
                R.string.common_permission_manual_assign_fail_hint,
                PermissionLabels.joinNames(deniedNames)
            )
        } else {
            activity.getString(R.string.common_permission_manual_fail_hint)
        }
        val message = "$baseMessage，请在【设置-应用管理-权限】中开启权限"
        val dialog = CommonConfirmDialogFragment.newInstanceWithButtons(
            null,
            message,
            AppContext.getContext().getString(R.string.common_permission_goto_setting_page),
            null
        )
        // The listener is attached before showing, so both buttons reach PermissionDialogCallback,
        // which holds this instance for gotoSettingPage.
        dialog.setListener(
            PermissionDialogCallback(callback, this, activity, allPermissions, deniedPermissions)
        )
        // The dialog is shown only when the activity is a FragmentActivity; otherwise nothing is displayed.
        if (activity is FragmentActivity) {
            dialog.show(activity.supportFragmentManager, "PermissionSettingDialog")
        }
    }

    internal fun gotoSettingPage(
        activity: Activity,
        allPermissions: List<String>,
        deniedPermissions: List<String>,
        callback: OnPermissionCallback?
    ) {
        try {
            // Only the denied permissions go to the settings page. The full list is kept so that a
            // grant can be reported for all of them.
            XXPermissions.startPermissionActivity(activity, deniedPermissions, PermissionSettingsCallback(callback, allPermissions, deniedPermissions))
        } catch (e: ActivityNotFoundException) {
            AppLog.logError(TAG, "gotoSettingPage() ActivityNotFoundException, 降级为不可用: ${e.message}", e)
            callback?.onDenied(PermissionFallback.normalizeDenied(deniedPermissions), false)
        } catch (e: Exception) {
            AppLog.logError(TAG, "gotoSettingPage() exception, 降级为不可用: ${e.message}", e)
            callback?.onDenied(PermissionFallback.normalizeDenied(deniedPermissions), false)
        }
    }

    companion object {
        /**
         * Shared with PermissionSettingsCallback through its import, so both log under one tag.
         */
        internal const val TAG = "PermissionUtil"
    }
}
