package app.permission

import e.d.a.j_2
import e.d.a.k

import app.permission.PermissionUtil.Companion.TAG
import app.util.AppLog

internal class PermissionSettingsCallback(
    private val callback: j_2?,
    private val allPermissions: List<String>,
    private val deniedPermissions: List<String>
) : k {
    /**
     * A grant from the settings page reports the full requested list with true, not only the
     * previously denied ones.
     */
    override fun a() {
        AppLog.logDebug(TAG, "startPermissionActivity onGranted() called")
        callback?.a(allPermissions, true)
    }

    /**
     * A denial reports the normalized denied list with false.
     */
    override fun b() {
        AppLog.logWarn(TAG, "startPermissionActivity onDenied() called")
        callback?.b(PermissionFallback.normalizeDenied(deniedPermissions as MutableList<String>), false)
    }
}
