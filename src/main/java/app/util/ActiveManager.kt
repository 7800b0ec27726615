/*
 * Fetches the current activity from NavApi, caches it as JSON under table "active", key
 * "active_data", and chooses a dialog from its state. One shared ActiveManager keeps the dialogs
 * it created and a single loading timer. fetchActive starts the timer before the request, and both
 * callbacks cancel it and dismiss the loading dialog. States 1 and 2 open a webview dialog and
 * other states open a share dialog. When the response lacks a key or qrcode, the cached copy is
 * shown with the response's content1 and content2.
 */
package app.util

import android.os.CountDownTimer
import android.text.TextUtils
import app.api.ApiCallback
import app.api.NavApi
import com.aldanix.nav.bean.ActiveData
import com.aldanix.nav.feature.main.ActiveCodeDialog
import com.aldanix.nav.feature.main.VipWebviewDialog
import com.aldanix.nav.feature.main.WebviewDialog
import com.aldanix.nav.feature.main.WxShareDialog
import com.aldanix.nav.http.ApiResponse
import androidx.fragment.app.FragmentActivity

class ActiveManager {
	companion object {
		private var instance: ActiveManager? = null

		/**
		 * Creates the instance on first call and returns that same object afterwards.
		 */
		fun getInstance(): ActiveManager {
			if (instance == null) {
				instance = ActiveManager()
			}
			return instance!!
		}
	}

	private var webviewDialog: WebviewDialog? = null
	private var vipWebviewDialog: VipWebviewDialog? = null
	private var activeCodeDialog: ActiveCodeDialog? = null
	/**
	 * Shared by startCountdown and both request callbacks, which cancel it and set it to null.
	 */
	private var timer: CountDownTimer? = null

	// Shows the loading dialog if the request has not finished within 500 ms
	class LoadingTimer(private val activity: FragmentActivity?) : CountDownTimer(500, 250) {
		override fun onTick(millisUntilFinished: Long) {
		}

		/**
		 * Runs only if the timer is not cancelled within 500 ms, so fast responses never show the
		 * loading dialog.
		 */
		override fun onFinish() {
			if (activity != null && !activity.isFinishing) {
				LoadingDialog.getInstance().showDialog()
			}
		}
	}

	fun dismissDialogs() {
		activeCodeDialog?.dismiss()
		webviewDialog?.dismiss()
		vipWebviewDialog?.dismiss()
	}

	fun fetchActive(id: String, activity: FragmentActivity?) {
		if (!NetworkUtil.isNetworkConnected()) {
			ToastUtil.showToast("无法连接网络，请检查后重试")
			return
		}
		// Returns with no toast when allowClickWithin(1000) is false.
		if (!ClickThrottle.allowClickWithin(1000)) {
			return
		}

		// With nothing cached, oldActiveStatus is null and its toString() sends the text "null".
		val oldActiveStatus = getLocalActive()?.state
		val activeKey = getLocalActive()?.key

		// Started before the request so that a response under 500 ms cancels it before the loading
		// dialog appears.
		startCountdown(activity)
		NavApi.getInstance().queryActivity(
			id,
			oldActiveStatus.toString(),
			activeKey,
			object : ApiCallback<ActiveData> {
				override fun onSuccess(response: ApiResponse<ActiveData>) {
					timer?.cancel()
					timer = null
					if (activity != null && !activity.isFinishing) {
						LoadingDialog.getInstance().dismissDialog()
						if (response.data != null) {
							val activeDataToShow: ActiveData
							// 判断活动状态
							if (response.data.state == 1 || response.data.state == 2) {
								// A non-empty key makes the response replace the cache. Otherwise
								// the cached entry is shown with the fresh texts but not saved,
								// and nothing is shown if there is no cache.
								if (!TextUtils.isEmpty(response.data.key)) {
									saveActive(response.data)
									showWebviewDialog(activity, response.data)
									AppLog.logError("active活动from net: $oldActiveStatus")
								} else {
									val localData = getLocalActive()
									localData?.content1 = response.data.content1
									localData?.content2 = response.data.content2
									if (localData != null) {
										showWebviewDialog(activity, localData)
									} else {
										return
									}
									AppLog.logError("active活动from local: $oldActiveStatus")
								}
							} else {
								if (!TextUtils.isEmpty(response.data.qrcode)) {
									saveActive(response.data)
									activeDataToShow = response.data
									AppLog.logError("active活动from net: $oldActiveStatus")
								} else {
									var localData = getLocalActive()
									// If the cached qrcode is empty, the table is cleared and read
									// again. The dialog is shown only if that second read returns
									// data.
									if (TextUtils.isEmpty(localData?.qrcode)) {
										SpHelper.clearTable("active")
										localData = getLocalActive()
									}
									if (localData != null) {
										activeDataToShow = localData
									} else {
										return
									}
								}
								// Whichever source is chosen, the texts always come from the
								// response.
								activeDataToShow.content1 = response.data.content1
								activeDataToShow.content2 = response.data.content2
								showWxShareDialog(activity, activeDataToShow)
								AppLog.logError("active活动from local: $oldActiveStatus")
							}
						}
					}
				}

				override fun onFailure(error: String) {
					timer?.cancel()
					timer = null
					if (activity != null && !activity.isFinishing) {
						LoadingDialog.getInstance().dismissDialog()
					}
					ToastUtil.showToast(error)
				}
			}
		)
	}

	fun getLocalActive(): ActiveData? {
		// Returns null when the stored string is missing or empty.
		val activeString = SpHelper.getString("active", "active_data", null)
		return if (activeString.isNullOrEmpty()) {
			null
		} else {
			JsonUtil.fromJson(activeString, ActiveData::class.java)
		}
	}

	fun saveActive(activeData: ActiveData?) {
		// Null input is ignored, and errors from serializing or writing are logged instead of
		// thrown.
		if (activeData == null) return
		try {
			SpHelper.putString("active", "active_data", JsonUtil.toJson(activeData))
		} catch (e: Exception) {
			AppLog.logError("active保存活动失败: ${e.message}")
		}
	}

	fun showActiveCodeDialog(activity: FragmentActivity, id: String) {
		// The previous code dialog is dismissed so that the field tracks only the latest one.
		activeCodeDialog?.dismiss()
		activeCodeDialog = ActiveCodeDialog(id)
		activity.supportFragmentManager
			.beginTransaction()
			.add(activeCodeDialog as ActiveCodeDialog, "codedialog")
			.commit()
	}

	private fun showWebviewDialog(activity: FragmentActivity?, activeData: ActiveData) {
		if (activity == null) return
		webviewDialog?.dismiss()
		webviewDialog = WebviewDialog(activeData.activity_url, activity, activeData.id.toString())
		activity.supportFragmentManager
			.beginTransaction()
			.add(webviewDialog as WebviewDialog, "webviewDialog")
			.commit()
	}

	fun showVipWebviewDialog(activity: FragmentActivity?, tag: String) {
		if (activity == null) return
		// The old VIP dialog is torn down by destroying its webview, dismissing it, calling
		// onDestroy and clearing the field. If the URL is empty, no new dialog replaces it.
		vipWebviewDialog?.let {
			it.webView2?.destroyWebView()
			it.dismiss()
			it.onDestroy()
			vipWebviewDialog = null
		}
		val vipUrl = UserSettingsManager.getInstance().settings.h5_member_detail
		if (vipUrl.isNotEmpty()) {
			vipWebviewDialog = VipWebviewDialog(
				UserSettingsManager.getInstance().settings.h5_member_detail,
				activity,
				tag
			)
			activity.supportFragmentManager
				?.beginTransaction()
				?.add(vipWebviewDialog as VipWebviewDialog, tag)
				?.commit()
		}
	}

	private fun showWxShareDialog(activity: FragmentActivity?, activeData: ActiveData) {
		if (activity == null) return
		// Looks up the share dialog by its fragment tag, because no field keeps it.
		val existingDialog = activity.supportFragmentManager.findFragmentByTag("WxShareDialog")
		// A new share dialog is added unless one tagged "WxShareDialog" is found and its isVisible()
		// returns true.
		if (existingDialog == null || !existingDialog.isVisible) {
			val wxShareDialog = WxShareDialog(activeData)
			activity.supportFragmentManager
				.beginTransaction()
				.add(wxShareDialog, "WxShareDialog")
				.commit()
		}
	}

	private fun startCountdown(activity: FragmentActivity?) {
		// Cancels an earlier request's timer so that it cannot show the loading dialog later.
		timer?.cancel()
		timer = null
		timer = LoadingTimer(activity)
		timer?.start()
	}
}
