/*
 * Passes the outcome of the system permission settings page to the original listener. A grant
 * reports the whole requested list as granted. Otherwise it reports the denied list, passed
 * through PermissionFallback.normalizeDenied, with doNotAskAgain false.
 */
package app.permission

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionPageCallback

import app.permission.PermissionUtil.Companion.TAG
import app.util.AppLog

internal class PermissionSettingsCallback(
    private val callback: OnPermissionCallback?,
    private val allPermissions: List<String>,
    private val deniedPermissions: List<String>
) : OnPermissionPageCallback {
    override fun onGranted() {
        AppLog.logDebug(TAG, "startPermissionActivity onGranted() called")
        callback?.onGranted(allPermissions, true)
    }

    override fun onDenied() {
        AppLog.logWarn(TAG, "startPermissionActivity onDenied() called")
        callback?.onDenied(PermissionFallback.normalizeDenied(deniedPermissions), false)
    }
}
