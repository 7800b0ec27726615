/*
 * Handles the reply to reporting the broadcast mute state: success is ignored, and a failure only
 * logs the error.
 */
package com.aldanix.nav.feature.fragment

import com.aldanix.nav.http.ApiResponse

import app.api.ApiCallback
import app.util.AppLog

class BroadcastMuteCallback : ApiCallback<Any> {
    override fun onSuccess(response: ApiResponse<Any>) {
    }

    override fun onFailure(error: String) {
        AppLog.logError("播报静音状态上报失败: $error")
    }
}
