/*
 * Connects the manual-settings confirm dialog to the permission flow. Confirming reports true to a
 * PermissionCallback listener and then opens the settings page through PermissionUtil. Cancelling
 * only reports false.
 */
package app.permission

import android.app.Activity

import com.aldanix.nav.feature.main.CommonConfirmDialogFragment

import com.hjq.permissions.OnPermissionCallback

import app.permission2.PermissionCallback

internal class PermissionDialogCallback(
    private val callback: OnPermissionCallback?,
    private val permissionUtil: PermissionUtil,
    private val activity: Activity,
    private val allPermissions: List<String>,
    private val deniedPermissions: List<String>
) : CommonConfirmDialogFragment.ConfirmListener {
    override fun onConfirm() {
        if (callback is PermissionCallback) {
            callback.onSettingDialogResult(true)
        }
        permissionUtil.gotoSettingPage(activity, allPermissions, deniedPermissions, callback)
    }

    /**
     * No onDenied is sent here, so a listener that is not a PermissionCallback hears nothing when
     * the dialog is cancelled.
     */
    override fun onCancel() {
        if (callback is PermissionCallback) {
            callback.onSettingDialogResult(false)
        }
    }
}
