/*
 * Drives a settings screen for voice broadcasting and the floating window. Each control reads the
 * cached settings from UserSettingsManager, updates a mirror field and its segment styling, then
 * saves locally and either reports through saveUserSettings or submits with NavApi. onCreateView
 * inflates the binding, loads the controls from the cache, wires the listeners and registers for
 * EventBus and volume broadcasts, which onDestroyView undoes. onResume re-reads the system volume
 * for the low media player and fetches server settings, which are stored as JSON and drive the
 * activity banner. The vip-gated switches reload vip state before toggling, and several choices
 * also hide or refresh the floating window.
 */
package com.aldanix.nav.feature.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.mojoxing.light.R
import com.aldanix.nav.base.BaseFragment
import com.aldanix.nav.bean.MessageEvent
import com.aldanix.nav.bean.UserSettingsData
import com.aldanix.nav.feature.main.MainActivity
import com.aldanix.nav.feature.main.ScaleSimpleActivity
import com.aldanix.nav.feature.main.VoiceTypeChooseActivity
import com.aldanix.nav.http.ApiResponse
import app.api.ApiCallback
import app.api.NavApi
import app.guide.GuideWindow
import app.guide.NavWindow
import app.guide.NavWindowManager
import app.guide.WindowUtil
import app.light.LightController
import app.ui.viewbinding.FragmentBroadcastSettingsBinding
import app.util.AnalyticsUtil
import app.util.AppContext
import app.util.AppLog
import app.util.AudioFocusHelper
import app.util.AudioPlayer
import app.util.AudioUtil
import app.util.ActiveManager
import app.util.AutoStartManager
import app.util.ClickCounter
import app.util.ClickThrottle
import app.util.DeviceInfo
import app.util.JsonUtil
import app.util.NetworkUtil
import app.util.PermissionChecker
import app.util.ScreenUtil
import app.util.SpHelper
import app.util.ThreadUtils
import app.util.ToastUtil
import app.util.UserSettingsManager
import app.util.VipManager
import app.util.VolumeChangeReceiver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own click and SeekBar listener, so onClick dispatches on the view id of every
 * control registered in setupClickListeners. The fields below mirror the choices currently shown,
 * which lets each setter ignore a tap on the option already selected.
 */
class BroadcastSettingsFragment                                                                                                              // 继承BaseFragment
    : BaseFragment(),                                                                                                                       // 设置fragment
    View.OnClickListener,                                                                                                                   // 设置点击事件
    SeekBar.OnSeekBarChangeListener                                                                                                         // 设置拖动条事件
{                                                                                                   
    // Assigned in onCreateView; every method that dereferences it with !! relies on that having
    // happened first.
    private var binding: FragmentBroadcastSettingsBinding? = null                                                                           // 创建 Ui 组件管理类
    // True means muted. It maps from the stored voice.mute, where 0 means muted and 1 means
    // broadcasting, as both loadSettingsUi and toggleMute use it.
    private var muted = false                                                                                                               // 初始化静音状态
    private val tag = "BroadcastSettingsFragment"                                                                                           // 初始化 tag 名称
    // Used only by setExpandMode; the player buttons throttle through ClickThrottle instead.
    private var lastClickTime = 0L                                                                                                          // 初始化上次点击时间
    // With 1000 ms, an expand-mode tap 400 ms after an accepted one is dropped. A tap exactly 1000
    // ms later passes, because the check is strictly less-than.
    private val clickIntervalMillis = 1000L                                                                                                 // 最短点击间隔（毫秒）
    // Mirrors voice.level: true for level 1, false for level 2, as written in setSimpleBroadcast.
    private var isSimpleBroadcast = true                                                                                                    // 是否简约播报
    // Mix choice: 0 lowers other audio, 1 pauses it, 2 plays together, matching the analytics
    // labels in updateMixTypeUi. It stays at 2 when the cached settings carry no mix block.
    private var mixLevel = 2                                                                                                                // 混音等级
    // 1 selects one of the two media buttons; 2 or 0 selects the soundpool button in
    // updatePlayerTypeUi.
    private var playerType = 1                                                                                                              // 播放器类型
    // Only consulted with playerType 1: 1 marks the low-version media button, and any other value
    // marks the standard media button.
    private var apiLevel = 1                                                                                                                // api等级
    // 0 hides the floating window automatically, 1 keeps it shown.
    private var displayMode = 1                                                                                                             // 显示模式
    // 0 keeps the centre fixed while the window widens both ways; 1 keeps the left edge fixed.
    private var expandMode = 0                                                                                                              // 展开模式，变量
    // Held at 0 whenever the user isn't vip. onClick toggles it between 0 and 1, and
    // updateElectronicEyeUi resynchronises it from the stored electronic_eye_broadcast.
    private var electronicEyeBroadcast = 0                                                                                                  // 电子眼播报
    // Same rules as electronicEyeBroadcast, backed by voice.safety_reminder and synchronised in
    // updateSafetyReminderUi.
    private var safetyReminder = 0                                                                                                          // 安全提醒
    
    // Registered in onCreateView and unregistered in onDestroyView, so its lifetime follows the
    // view.
    private var volumeReceiver: VolumeChangeReceiver? = null                                                                                // 初始化音量接收程序
    
    // 设置组件样式
    private fun updatePlayLevelUi(simple: Boolean) {
        // 设置播音简约模式 播报样式
        if (simple) {
            // 设置背景
            binding!!.btnSimple.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding!!.btnSimple.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding!!.btnDetailed.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding!!.btnDetailed.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))

            binding!!.playLevelDesc.setText("播报非常少，适合熟练或专注驾驶的司机")
            binding!!.speakSampleImage.setImageResource(R.mipmap.img_speak_semple)
        } else {
            // 设置背景
            binding!!.btnDetailed.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding!!.btnDetailed.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding!!.btnSimple.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding!!.btnSimple.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))

            binding!!.playLevelDesc.setText("播报更频繁，适合新手或希望获得全程引导的司机")
            binding!!.speakSampleImage.setImageResource(R.mipmap.img_speak_detail)
        }
        // Every call sends an analytics event, including the initial styling from the cache, so
        // opening the screen records the stored level as well as any user change.
        val data: MutableMap<String, String> = mutableMapOf()
        data["playLevel"]=if(simple) "简约" else "智能"
        AnalyticsUtil.trackEventWithParams("page_setting_play_type",data)
    }
    // 设置混音样式
    private fun updateMixTypeUi(mix: Int) {
        // The mix type reaches AudioFocusHelper before any styling, so audio behaviour changes
        // even when binding is null. A value other than 0, 1 or 2 leaves all three buttons as they
        // were.
        AudioFocusHelper.getInstance().setMixType(mix)

        if (mix == 0) {
            binding?.btnVoiceDown?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnVoiceDown?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnVoiceAll?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoiceAll?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            binding?.btnVoicePause?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoicePause?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        } else if (mix == 1) {
            binding?.btnVoicePause?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnVoicePause?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnVoiceDown?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoiceDown?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            binding?.btnVoiceAll?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoiceAll?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        } else if (mix == 2) {
            binding?.btnVoiceAll?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnVoiceAll?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnVoiceDown?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoiceDown?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            binding?.btnVoicePause?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnVoicePause?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        }
        val data: MutableMap<String, String> = mutableMapOf()

        // Any value other than 0 or 2 is labelled 暂停, so an unexpected mix value such as 5 is
        // tracked as pause.
        data["mixType"]= if(mix==0) "压低" else if(mix == 2) "共同" else "暂停"
        AnalyticsUtil.trackEventWithParams("page_setting_voice_mix_type",data)
    }
    // 更新播报器类型
    private fun updatePlayerTypeUi(playerType: Int, apiLevel: Int) {
        // Selection cases: playerType 1 with apiLevel 1 highlights the low media button, and
        // playerType 1 with apiLevel 2 highlights the standard media button. playerType 0 or 2
        // highlights soundpool whatever apiLevel is.
        if (playerType == 1) {
            if (apiLevel == 1) {
                binding?.btnPlayMediaLow?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnPlayMediaLow?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnPlaySoundpool?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnPlaySoundpool?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnPlayMedia?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnPlayMedia?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            } else {
                binding?.btnPlayMedia?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnPlayMedia?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnPlaySoundpool?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnPlaySoundpool?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnPlayMediaLow?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnPlayMediaLow?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
        } else if (playerType == 2 || playerType == 0) {
            binding?.btnPlaySoundpool?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnPlaySoundpool?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnPlayMedia?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnPlayMedia?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            binding?.btnPlayMediaLow?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnPlayMediaLow?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        }

        // AudioUtil is switched after the styling and receives the values unchanged, including any
        // playerType the styling above doesn't match.
        AudioUtil.instance.setPlayerType(playerType, apiLevel)
        
        val data: MutableMap<String, String> = mutableMapOf()
        // Any playerType other than 1, including 0, is tracked as soundpool.
        data["playerType"]=if(playerType==1)"media" else "soundpool"
        AnalyticsUtil.trackEventWithParams("event_page_setting_player_type",data)
    }

    // 更新安全提醒的样式
    fun updateSafetyReminderUi() {
        // Fragment 生命周期检查
        if (!isAdded || context == null) {
            // Called directly and from loadVip callbacks, so attachment is checked before context
            // or resources are touched.
            return
        }
        
        // 获取安全提醒开关
        val setting =  UserSettingsManager.getInstance().settings ?: return

        val voice = setting.voice ?: return
        val userSafetyReminder = voice.safety_reminder

        if (binding == null) return

        // For a vip, the stored safety_reminder drives the background, the LightController alert
        // and the field, with 1 meaning on and any other value off. For a non-vip, the field and
        // alert are forced to 0 without touching the stored setting, so the saved choice comes
        // back once vip is active.
        if (VipManager.getInstance().isVip) {
            binding!!.rlSafe?.setBackgroundResource(if (userSafetyReminder == 1) R.drawable.bg_segment_button_selected_10 else R.drawable.bg_segment_button_unselected_10)
            LightController.setSafeAlert(if (userSafetyReminder == 1) 1 else 0)
            safetyReminder = userSafetyReminder
        } else {
            // 如果不是会员，开关保持关闭状态
            binding!!.rlSafe?.setBackgroundResource(R.drawable.bg_dianziyan_no_vip)
            safetyReminder = 0
            LightController.setSafeAlert(0)
        }
        
        // 使用 Fragment 安全的 Context 获取方式
        val context = context ?: return
        val selectedColor = ContextCompat.getColor(context, R.color.setting_segment_text_selected)
        val unselectedColor = ContextCompat.getColor(context, R.color.setting_segment_text_unselected)
        
        // Colours follow the field rather than the stored value, so a non-vip always sees the off
        // colours and the shield icon.
        binding?.safeTitle?.setTextColor(if (safetyReminder == 1) selectedColor else unselectedColor)
        binding?.safeExpiryText?.setTextColor(if (safetyReminder == 1) selectedColor else unselectedColor)
        binding?.safeIcon?.setBackgroundResource(if (safetyReminder == 1) R.mipmap.icon_safe_white else R.mipmap.icon_safe_shield)
        // Fills the expiry label through its own loadVip call, which checks attachment again
        // inside its callback.
        loadVipExpiry(binding?.safeExpiryText)
    }
    // 更新屏幕选择按钮
    private fun updateScreenSelectionUi(selectedScreenId: Int) {
        // The id is saved before the range check, so an out-of-range id is stored even though no
        // button is restyled. setupClickListeners reads such a value back as 0.
        SpHelper.putInt("display","screen_num",selectedScreenId)
        AppLog.logError("screenHelper","sel-screen:$selectedScreenId")
        val screenButtons = listOf(
            binding?.btnScreenOne, binding?.btnScreenTwo, binding?.btnScreenThree, binding?.btnScreenFour,binding?.btnScreenFive, binding?.btnScreenSix,binding?.btnScreenSeven,binding?.btnScreenEight)

        // Valid ids are 0..7, and each index in screenButtons equals its id, so id 3 selects
        // btnScreenFour.
        if (selectedScreenId !in 0..7) return

        // 为每个按钮单独设置背景
        screenButtons.forEachIndexed { index, button ->
            if (index == selectedScreenId) {
                button?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                button?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            } else {
                button?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                button?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
        }
    }

    // 更新展开模式
    private fun updateExpandModeUi(mode:Int) {
        // Modes other than 0 or 1 leave the text and buttons untouched but are still tracked. They
        // are labelled 中心, because only mode 1 maps to 左侧.
        if(mode==0){
            // 中心部分
            binding?.expandModeDesc?.text="中心保持，浮窗宽度向两侧同时展开"

            binding?.btnShowCenter?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnShowCenter?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnShowLeft?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnShowLeft?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        }else if(mode == 1){
            // 左侧
            binding?.expandModeDesc?.text="左侧保持，浮窗宽度向右展开"

            binding?.btnShowLeft?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnShowLeft?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnShowCenter?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnShowCenter?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["expandMode"]=if(mode==1)"左侧" else "中心"
        AnalyticsUtil.trackEventWithParams("page_setting_expand_mode",data)
    }

    // 更新浮窗显示模式样式
    private fun updateDisplayModeUi(mode: Int) {
        // As with expand mode, only 0 and 1 restyle. Any other value is still tracked, labelled
        // 自动隐藏.
        if (mode == 0) {
            // 自动隐藏
            binding?.displayModeDesc?.text = "有红绿灯数据时显示，无数据时自动隐藏，干扰小"

            binding?.btnAutoHide?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnAutoHide?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnAlwaysShow?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnAlwaysShow?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        } else if (mode == 1) {
            // 始终显示
            binding?.displayModeDesc?.text = "始终显示浮窗，方便随时查看服务状态"

            binding?.btnAlwaysShow?.setBackgroundResource(R.drawable.bg_segment_button_selected)
            binding?.btnAlwaysShow?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
            binding?.btnAutoHide?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
            binding?.btnAutoHide?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["displayMode"]=if(mode==1)"始终显示" else "自动隐藏"
        AnalyticsUtil.trackEventWithParams("page_setting_display_mode",data)
    }

    // 加载设置
    private fun loadSettingsUi() {
        // 检查 Fragment 是否仍然附加到 Activity
        if (context == null || !isAdded) return
        
        // gps_model 2 checks the GCJ02 radio, and any other stored value, including the default 1,
        // checks WGS84. These preferences come straight from SpHelper, not from
        // UserSettingsManager, and the radio listeners in setupClickListeners write them back.
        var gpsModel = SpHelper.getInt("gps","gps_model",1)
        // gps模式
        if(gpsModel == 2){
            // gps坐标系GCJ02
            binding?.gpsModeTwo?.isChecked = true
        }else{
            // 默认 gps坐标系WGS84
            binding?.gpsModeOne?.isChecked = true
        }
        // 显示模式
        var displayLocation = SpHelper.getInt("display","screen_display_model",1)
        // screen_display_model 2 checks the all-apps radio; any other value checks the float-only
        // radio.
        if(displayLocation == 2){
            // 所有app显示
            binding?.screenModeTwo?.isChecked = true
        }else{
            // 默认仅悬浮窗
            binding?.screenModeOne?.isChecked = true
        }
        // Attaches ClickCounter to clickCounterLayout with the arguments as given; its callback
        // makes hiddenSettingsLayout visible. The !! requires the layout to exist at this point.
        ClickCounter.companion.attach(binding?.clickCounterLayout!!, 10, 1000L, true, true) {
            binding?.hiddenSettingsLayout?.visibility = View.VISIBLE
        }
        // 调整混音按钮宽度
        updateButtonWidths()
        // 读取用户设置
        val userSettingsData = UserSettingsManager.getInstance().settings
        // With no cached settings, only the play-level buttons are styled, as simple, and every
        // other control keeps its layout defaults.
        if (userSettingsData != null) {
            muted = userSettingsData.voice.mute == 0
            updateMuteUi()
            // applyVolume returns true only for the low media player (player_type 1, api_level 1).
            // In that mode the bar already shows the system volume; otherwise it shows the stored
            // voice.volume.
            val showFromSystem = applyVolume(userSettingsData)

            if (!showFromSystem) {
                // 使用本地设置更新 SeekBar
                binding?.volumeSeekBar?.progress = userSettingsData.voice.volume
                binding?.volumeText?.text = userSettingsData.voice.volume.toString() + "%"
            }
            // voice.level 1 is simple; 2 or any other value shows the detailed style.
            isSimpleBroadcast = userSettingsData.voice.level == 1
            updatePlayLevelUi(isSimpleBroadcast)
            apiLevel = userSettingsData.voice.api_level
            playerType = userSettingsData.voice.player_type
            updatePlayerTypeUi(playerType, apiLevel)

            // Both vip switches are styled only once loadVip(true) reports back, because both
            // depend on isVip.
            VipManager.getInstance().loadVip(true) {
                updateElectronicEyeUi()
                updateSafetyReminderUi()
            }

            expandMode = userSettingsData.float_win.expandMode
            updateExpandModeUi(expandMode)
            displayMode = userSettingsData.float_win.displayMode
            updateDisplayModeUi(displayMode)
            // A missing mix block keeps mixLevel at its current value, 2 by default.
            // updateMixTypeUi then applies that value to AudioFocusHelper further down.
            if (userSettingsData.mix != null) {
                mixLevel = userSettingsData.mix.level
            } else {
                AppLog.logDebug(tag, "userSettingsData.mix is null")
            }

            // 车道级
            val laneTipsShowTime = SpHelper.getString("time","lane_tip_show_time","")
            // The lane tip shows when no time was ever recorded; otherwise ToastUtil.shouldShowTip
            // decides from the stored timestamp string. onClick records this same key when the
            // float-window size screen is opened.
            if (TextUtils.isEmpty(laneTipsShowTime)){
                binding?.laneTipText?.visibility = View.VISIBLE
            }else{
                binding?.laneTipText?.visibility = if(ToastUtil.shouldShowTip(laneTipsShowTime)) View.VISIBLE else View.GONE
            }
            updateAudioTrackText()
            updateMixTypeUi(mixLevel)
        } else {
            updatePlayLevelUi(true)
        }
    }


    // 更新按钮大小
    fun updateButtonWidths() {
        // setViewWidth gives 120 dp in portrait and 135 dp otherwise. It casts the layout params,
        // so each of these buttons needs a LinearLayout parent.
        binding!!.btnVoiceAll.setViewWidth(DeviceInfo.isPortrait())
        binding!!.btnVoicePause.setViewWidth(DeviceInfo.isPortrait())
        binding!!.btnVoiceDown.setViewWidth(DeviceInfo.isPortrait())
    }


    // 音频通道
    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun updateAudioTrackText() {
        // Formats the track as two digits, so track 3 reads 音频通道 03 and track 12 reads 音频通道 12.
        val data =UserSettingsManager.getInstance().settings
        if (data !=null && binding?.audioTrackText != null) {
            binding!!.audioTrackText.text = "音频通道 "+String.format("%02d", data.voice.track)
        }
    }

    // Most setters end here after saving locally, sending the whole settings object to
    // reportSettings. Mute and volume changes instead submit through NavApi directly, each with
    // its own callback.
    private fun saveUserSettings(data: UserSettingsData) {

        UserSettingsManager.getInstance().reportSettings(data)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The binding is inflated and the controls are loaded before setupClickListeners runs.
        // Setting isChecked and the other initial states therefore can't fire onClick or the radio
        // listeners.
        binding = FragmentBroadcastSettingsBinding.inflate(layoutInflater)
        onViewReady(binding!!.root)
        setupClickListeners()
        // Paired with the unregister in onDestroyView, so each new view registers once.
        EventBus.getDefault().register(this)
        
        // 注册音量变化监听
        volumeReceiver = VolumeChangeReceiver(activity).apply { register() }
        
        // 检查byd自启动
        AutoStartManager.getInstance().checkAutoStart { bydExists, needCheck ->
            updateBydTip(bydExists, needCheck)
        }
        return binding!!.root
    }

    private fun onViewReady(view: View) {
        loadSettingsUi()

    }

    private fun updateActivityBanner(data: UserSettingsData) {
        // The banner shows only when the activity block is open (open == 1), has a non-empty image
        // url and the network is connected. In every other case ivAd is hidden. Visibility is only
        // switched to VISIBLE from GONE, so an INVISIBLE banner stays invisible.
        if (data.activity != null) {
            if (data.activity.open == 1
                && !TextUtils.isEmpty(data.activity.img)
                && NetworkUtil.isNetworkConnected()
            ) {

                if (binding?.ivAd?.visibility == View.GONE) {
                    binding?.ivAd?.visibility = View.VISIBLE
                }

                loadActivityImage(data)
            } else {
                binding?.ivAd?.visibility = View.GONE
            }
        } else {
            binding?.ivAd?.visibility = View.GONE
        }
    }


    // 加载页面数据
    private fun fetchUserSettings() {
        // Runs on every onResume. A non-null result is stored as JSON under
        // device_settings_service, and the manager's cache is cleared only when isValidSettings
        // accepts it. The banner is refreshed from this server copy either way, but the controls
        // on screen are not reloaded.
        NavApi.getInstance().getSettings(object : ApiCallback<UserSettingsData?> {
            override fun onSuccess(response: ApiResponse<UserSettingsData?>) {
                val settings = response.data
                if (settings != null) {
                    SpHelper.putString("device", "device_settings_service", JsonUtil.toJson(settings))
                    if (UserSettingsManager.getInstance().isValidSettings(settings)) {
                        UserSettingsManager.getInstance().clearCache()
                    }
                    updateActivityBanner(settings)
                }
            }
            // Failures are only logged; the screen keeps the cached values and the banner's
            // previous state.
            override fun onFailure(error: String) {
                AppLog.logError(tag, "获取用户配置信息失败：$error")
            }
        })
    }

    // 设置浮窗显示模式
    private fun setDisplayMode(mode: Int) {
        // A tap on the mode already shown returns here, so nothing is saved, tracked or sent to
        // the windows.
        if (displayMode == mode) return
        displayMode = mode
        updateDisplayModeUi(displayMode)
        val data = UserSettingsManager.getInstance().settings

        // Without a float_win block, the choice changes only the field and the styling, not the
        // saved settings.
        if (data.float_win != null) {
            data.float_win.displayMode = displayMode
            UserSettingsManager.getInstance().saveSettings(data)
            AppLog.logDebug("showAlwaysType: $displayMode")
            saveUserSettings(data)
        }
        // Choosing auto-hide hides GuideWindow only while its state is APP_IN_SERVICES. Choosing
        // always-show in that state clears NavWindow's last error and shows the 服务中 status
        // instead.
        if(displayMode==0){
            AppLog.logError("--leihao-display","onselct:"+data.float_win.displayMode)
            if(GuideWindow.getInstance().state ==GuideWindow.GuideState.APP_IN_SERVICES){
                GuideWindow.getInstance().hide()
            }
        }else{
            if(GuideWindow.getInstance().state ==GuideWindow.GuideState.APP_IN_SERVICES){
                NavWindow.getInstance().lastErrorMsg = ""
                NavWindow.getInstance().handleStatusMessage(true,"服务中")
            }
        }
    }


    // 播报样式
    private fun setSimpleBroadcast(isSimple: Boolean) {
        if (this.isSimpleBroadcast == isSimple) return
        this.isSimpleBroadcast = isSimple
        updatePlayLevelUi(isSimple)
        val data = UserSettingsManager.getInstance().settings
        // Written as 1 for simple and 2 for detailed. applyVoiceLevel runs after the local save
        // and before the report.
        data.voice.level = if (isSimpleBroadcast) 1 else 2
        UserSettingsManager.getInstance().saveSettings(data)
        AppLog.logDebug("播报等级: " + data.voice.level)
        UserSettingsManager.getInstance().applyVoiceLevel()
        saveUserSettings(data)
    }


    // 设置 混音等级
    private fun setMixLevel(mix: Int) {
        if (this.mixLevel == mix) return
        this.mixLevel = mix
        updateMixTypeUi(mixLevel)
        val data = UserSettingsManager.getInstance().settings
        // Unlike the other setters, a missing mix block is logged and neither saved nor reported.
        // AudioFocusHelper has already been switched by updateMixTypeUi by then.
        if (data.mix != null) {
            data.mix.level = mixLevel
            UserSettingsManager.getInstance().saveSettings(data)
            AppLog.logDebug("Mix等级: " + data.mix.level)
            saveUserSettings(data)
        } else {
            AppLog.logDebug(tag, "sel userSettingsData.mix is null")
        }
    }

    // setPlayerType
    private fun setPlayerType(playerType: Int, apiLevel: Int) {
        // Skips only when both values match. Switching between the two media buttons (apiLevel 1
        // and 2) therefore goes through even though playerType stays 1.
        if (this.playerType == playerType && apiLevel == this.apiLevel) return
        this.playerType = playerType
        this.apiLevel = apiLevel
        updatePlayerTypeUi(this.playerType, this.apiLevel)
        val data = UserSettingsManager.getInstance().settings
        data.voice.player_type = this.playerType
        var logMsg = "播放器: soundPool"
        // api_level is persisted only for the media player. Choosing soundpool keeps the stored
        // api_level, and the soundpool button passes the current apiLevel so the field stays the
        // same.
        if (playerType == 1) {
            data.voice.api_level = apiLevel
            logMsg = "播放器: mediaPlayer , apiLevel:" + (if (apiLevel == 1) "低版本" else "高版本")
        }
        AppLog.logDebug(logMsg)
        UserSettingsManager.getInstance().saveSettings(data)
        saveUserSettings(data)
    }

    // 设置浮窗展开方式
    private fun setExpandMode(mode: Int) {
        if (expandMode == mode) return

        // uptimeMillis is monotonic, so changes to the wall clock can't shorten or stretch the
        // interval.
        val now = SystemClock.uptimeMillis()

        // 如果距离上次点击时间小于设定的间隔，则忽略本次点击
        if (now - lastClickTime < clickIntervalMillis) {
            return
        }
        lastClickTime = now

        // The window position is saved for the new mode and the window is hidden before the new
        // mode is stored in settings.
        NavWindowManager.getInstance().saveWindowPosition(mode)
        expandMode = mode
        updateExpandModeUi(expandMode)
        NavWindow.hideWindow()
        val data = UserSettingsManager.getInstance().settings

        // As with display mode, a missing float_win block means the change isn't saved or
        // reported.
        if (data.float_win != null) {
            data.float_win.expandMode = expandMode
            UserSettingsManager.getInstance().saveSettings(data)
            AppLog.logDebug("showNavType: $expandMode")
            saveUserSettings(data)
        }
    }

    // Dispatches on the view id; each id handled here is registered in setupClickListeners.
    override fun onClick(view: View) {
        if (view.id == R.id.iv_switch_mute) {
            toggleMute()
        } else if (view.id == R.id.btn_simple) {
            // 简约播报
            setSimpleBroadcast(true)
        }else if (view.id == R.id.btn_detailed) {
            // 详细播报
            setSimpleBroadcast(false)
        }else if (view.id == R.id.rl_float_window_size) {

            // Without the permissions PermissionChecker checks, MainActivity is asked to check
            // them instead of opening the scale screen. The cast assumes the host activity is
            // MainActivity.
            if(PermissionChecker.INSTANCE.hasPermissions()){
                // 用户设置浮窗缩放提示
                val scaleTipsShowTime = SpHelper.getString("time","lane_tip_show_time","")
                // Only the first visit records a time under lane_tip_show_time, the key
                // loadSettingsUi uses for laneTipText; later visits keep that first timestamp.
                if (TextUtils.isEmpty(scaleTipsShowTime)){
                    // 记录提示时间
                    SpHelper.putString("time","lane_tip_show_time",System.currentTimeMillis().toString())
                }

                val intent = Intent(activity, ScaleSimpleActivity::class.java)
                startActivity(intent)
            }else{

                if(activity != null && !requireActivity().isFinishing) {
                    val activity = (activity as MainActivity)
                    activity.checkAllPermissions(true)
                }
            }
        }else if (view.id == R.id.btn_play_soundpool) {
            // A tap rejected by ClickThrottle.allowClickWithin(1000) returns before anything
            // changes; the two media buttons use the same check.
            if(!ClickThrottle.allowClickWithin(1000)){
                return
            }
            // 切换播放器
            setPlayerType(2, apiLevel)
            // The sample prompt is posted 800 ms later on the main handler, after the player
            // switch has been applied.
            ThreadUtils.getMainHandler().postDelayed({
                showVoiceSetTipNow()
            }, 800)
        } else if (view.id == R.id.btn_play_media) {
            if(!ClickThrottle.allowClickWithin(1000)){
                return
            }
            // 切换播放器
            setPlayerType(1, 2)

            val data = UserSettingsManager.getInstance().settings
            applyVolume(data)
            ThreadUtils.getMainHandler().postDelayed({
                showVoiceSetTipMedia()
            }, 800)
        } else if (view.id == R.id.btn_play_media_low) {
            if(!ClickThrottle.allowClickWithin(1000)){
                return
            }
            // 切换播放器
            val data = UserSettingsManager.getInstance().settings
            // applyVolume runs before and after the switch. The first call reads the system volume
            // only if the low media player was already active. The second does so for the player
            // just chosen, because setPlayerType writes player_type 1 and api_level 1 into the
            // settings object.
            applyVolume(data)

            setPlayerType(1, 1)
            val data2 = UserSettingsManager.getInstance().settings
            applyVolume(data2)
            ThreadUtils.getMainHandler().postDelayed({
                showVoiceSetTipMediaLow()
            }, 800)
        } else if (view.id == R.id.btn_voice_all) {
            //普通混音
            setMixLevel(2)
        } else if (view.id == R.id.btn_voice_down) {
            //播报时 压低音量
            setMixLevel(0)
        } else if (view.id == R.id.btn_voice_pause) {
            //播报时 暂停音乐
            setMixLevel(1)
        } else if (view.id == R.id.iv_ad) {

            // A banner tap without an activity block shows a toast and stops.
            if (UserSettingsManager.getInstance().settings.activity == null){
                ToastUtil.showToast("活动为空，请退出后重试")
                return
            }
            
            val data: MutableMap<String, String> = mutableMapOf()
            // A null userInfo counts as locked; otherwise the settings' lane (the server's lane
            // unlock flag) decides.
            val unLock = VipManager.getInstance().userInfo?.let {
                UserSettingsManager.getInstance().settings.lane==1
            }?:false
            data["unLock"]=if(unLock==true) "解锁" else "未解锁"
            AnalyticsUtil.trackEventWithParams("event_banner_click",data)
            
            // The tap time is saved under banner_show_time before the activity is fetched.
            SpHelper.putString("time", "banner_show_time", System.currentTimeMillis().toString())
            if (activity != null && UserSettingsManager.getInstance().settings.activity!=null&&!requireActivity().isFinishing) {
                // fetchActive receives the activity id as a string together with the host
                // activity.
                val id = UserSettingsManager.getInstance().settings.activity.id
                val activityManager = ActiveManager.getInstance()
                activityManager.fetchActive(id.toString(), activity)
            }
        }else if(view.id == R.id.choose_voice_ll){

            startActivity(Intent(activity,VoiceTypeChooseActivity::class.java))
        } 
        else if(view.id==R.id.btn_always_show){
            // 一直显示
            setDisplayMode(1)
        }
        else if(view.id==R.id.btn_auto_hide){
            // 自动隐藏
            setDisplayMode(0)
        }
        else if(view.id==R.id.btn_show_left){
            // 向左展开
            setExpandMode(1)
        }else if(view.id==R.id.btn_show_center){
            // 中心展开
            setExpandMode(0)
        }else if( view.id == R.id.btn_screen_one){
            // Each screen button selects its zero-based index, so btn_screen_one saves 0 and
            // btn_screen_eight saves 7, and each also hides NavWindow.
            updateScreenSelectionUi(0)
            NavWindow.hideWindow()
        }else if(view.id==R.id.btn_screen_two){
            updateScreenSelectionUi(1)
            NavWindow.hideWindow()
        }else if(  view.id == R.id.btn_screen_three){
            updateScreenSelectionUi(2)
            NavWindow.hideWindow()
        }else if(view.id==R.id.btn_screen_four){
            updateScreenSelectionUi(3)
            NavWindow.hideWindow()
        }else if(view.id==R.id.btn_screen_five){
            updateScreenSelectionUi(4)
            NavWindow.hideWindow()
        }else if(  view.id == R.id.btn_screen_six){
            updateScreenSelectionUi(5)
            NavWindow.hideWindow()
        }else if(view.id==R.id.btn_screen_seven){
            updateScreenSelectionUi(6)
            NavWindow.hideWindow()
        } else if(view.id==R.id.btn_screen_eight){
            updateScreenSelectionUi(7)
            NavWindow.hideWindow()
        }

        else if (view.id == R.id.rl_dianziyan) {
            // Vip state is reloaded before toggling. A null result does nothing. A vip flips the
            // field, saves, reports and restyles, while a non-vip gets the vip web dialog instead.
            VipManager.getInstance().loadVip(false) { data ->
                if (data != null) {
                    if (VipManager.getInstance().isVip) {
                        electronicEyeBroadcast = if (electronicEyeBroadcast == 0) 1 else 0
                        val userSettingsData = UserSettingsManager.getInstance().settings
                        if (userSettingsData.voice != null) {
                            userSettingsData.voice.electronic_eye_broadcast = electronicEyeBroadcast
                            UserSettingsManager.getInstance().saveSettings(userSettingsData)
                            saveUserSettings(userSettingsData)
                        }
                        updateElectronicEyeUi()
                        // NavWindow is hidden after the electronic-eye change; the safety switch
                        // below does not hide it.
                        NavWindow.hideWindow()
                    } else {
                        val activeManager = ActiveManager.getInstance()
                        activeManager.showVipWebviewDialog(activity, "mainActivity")
                    }
                }
            }
        }
        else if (view.id == R.id.rl_safe) {
            VipManager.getInstance().loadVip(false) { data ->
                if (data != null) {
                    if (VipManager.getInstance().isVip) {
                        // The field is flipped rather than the stored value. A vip's field equals
                        // the stored value, so a tap on an enabled reminder writes 0.
                        safetyReminder = if (safetyReminder == 0) 1 else 0
                        val userSettingsData = UserSettingsManager.getInstance().settings
                        if (userSettingsData.voice != null) {
                            userSettingsData.voice.safety_reminder = safetyReminder
                            UserSettingsManager.getInstance().saveSettings(userSettingsData)
                            saveUserSettings(userSettingsData)
                        }
                        updateSafetyReminderUi()
                    } else {
                        val activeManager = ActiveManager.getInstance()
                        activeManager.showVipWebviewDialog(activity, "mainActivity")
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Runs on the main thread. A bydCheck message re-runs the auto-start check and stops. Any
        // other message is treated as a volume change: the bar and label reload from the cached
        // settings, which are then reported.
        if(messageEvent.message == "bydCheck"){
            // 检查byd自启动
            AutoStartManager.getInstance().checkAutoStart { bydExists, needCheck ->
                updateBydTip(bydExists, needCheck)
            }
            return
        }
        
        // Exceptions while reading the settings are caught and ignored, leaving the bar as it was.
        try{
            val data = UserSettingsManager.getInstance().settings
            binding?.volumeSeekBar?.progress = data.voice.volume
            binding?.volumeText?.text = data.voice.volume.toString() + "%"
            saveUserSettings(data)
        }catch (e:Exception){

        }
    }

    // Intermediate drag values are ignored; the volume is saved only when tracking stops.
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

        val progress = seekBar.progress
        val data =UserSettingsManager.getInstance().settings
        data.voice.volume = progress
        UserSettingsManager.getInstance().saveSettings(data)
        AppLog.logDebug("播报音量: $progress")

        val params: MutableMap<String, String> = mutableMapOf()
        params["volume"]=progress.toString()
        AnalyticsUtil.trackEventWithParams("page_setting_volume",params)


        // The sample prompt is spoken right after the local save and before AudioPlayer receives
        // the new volume.
        AudioUtil.speak("voice_set_tip")

        // For the low media player, the volume goes to AudioPlayer as a fraction, so 60 becomes
        // 0.6f. For the other players, only the label is updated here.
        if (data.voice.player_type == 1 && data.voice.api_level == 1) {
            AudioPlayer.getInstance().setVolume(context, progress / 100f)
        } else {
            binding?.volumeText?.text = "$progress%"
        }
        // A failed submission is only logged; the cache has already been saved above.
        NavApi.getInstance().submitSettings(data, BroadcastVolumeCallback())
    }

    override fun onResume() {
        super.onResume()
        // The system volume is re-read for the low media player every time the screen returns.
        // Server settings, the track text and the permission tip then follow.
        val data = UserSettingsManager.getInstance().settings
        applyVolume(data)

        // 获取用户配置
        fetchUserSettings()
        
        updateAudioTrackText()

        // The tip and status text depend only on PermissionChecker, and both branches set both
        // views.
        val hasPermission = PermissionChecker.INSTANCE.hasPermissions()
        if (!hasPermission) {
            binding!!.permissionTipText.visibility = View.VISIBLE
            binding!!.actionStatusText.text = getString(R.string.action_status_permission)
        }else{
            binding!!.permissionTipText.visibility = View.GONE
            binding!!.actionStatusText.text = getString(R.string.action_status_adjust)
        }

    }

    private fun applyVolume(data: UserSettingsData): Boolean {
        // Only for player_type 1 with api_level 1: the system fraction times 100 becomes the
        // volume, so 0.45 gives 45. A negative fraction is skipped, but the method still returns
        // true, so callers never fall back to voice.volume in that mode. The value read is written
        // into the cached object but not saved here.
        if (data.voice.player_type == 1 && data.voice.api_level == 1) {
            val vol_progress = AudioPlayer.getInstance().getVolumeFraction(context) * 100

            if(vol_progress>=0){
                val volume = vol_progress.toInt()
                data.voice.volume = volume
                binding?.volumeSeekBar?.progress = volume
                binding?.volumeText?.text = "$volume%"
            }
            return true
        } else {
            return false
        }
    }

    private fun toggleMute() {
        // Writes mute 0 when muted and calls applyVoiceLevel after the save. The change is
        // submitted through NavApi with BroadcastMuteCallback rather than reportSettings.
        muted = !muted
        updateMuteUi()
        val data = UserSettingsManager.getInstance().settings
        data.voice.mute = if (muted) 0 else 1
        UserSettingsManager.getInstance().saveSettings(data)
        AppLog.logDebug("播报静音状态: " + data.voice.mute)
        UserSettingsManager.getInstance().applyVoiceLevel()
        NavApi.getInstance().submitSettings(data, BroadcastMuteCallback())
    }

    // Mirrors updateSafetyReminderUi for electronic_eye_broadcast, driving
    // LightController.setCameraEnabled instead of the safety alert.
    fun updateElectronicEyeUi() {
        // Fragment 生命周期检查
        if (!isAdded || context == null) {
            return
        }
        
        val data = UserSettingsManager.getInstance().settings
        if (data == null || data.voice == null) {
            return
        }

        val userElectronicEye = data.voice.electronic_eye_broadcast

        if (binding == null) return

        // As with the safety switch, a non-vip forces the field and camera to 0 but leaves the
        // stored value untouched.
        if (VipManager.getInstance().isVip) {
            binding!!.rlDianziyan.setBackgroundResource(if (userElectronicEye == 1) R.drawable.bg_segment_button_selected_10 else R.drawable.bg_segment_button_unselected_10)
            electronicEyeBroadcast = userElectronicEye
            // 更新电子眼摄像头状态
            LightController.setCameraEnabled(if (userElectronicEye == 1) 1 else 0)
        } else {
            // 如果不是会员，开关保持关闭状态
            electronicEyeBroadcast = 0
            binding!!.rlDianziyan.setBackgroundResource(R.drawable.bg_dianziyan_no_vip)

            // 更新电子眼摄像头状态 隐藏
            LightController.setCameraEnabled(0)
        }
        
        // 使用 Fragment 安全的 Context 获取方式
        val context = context ?: return
        val selectedColor = ContextCompat.getColor(context, R.color.setting_segment_text_selected)
        val unselectedColor = ContextCompat.getColor(context, R.color.setting_segment_text_unselected)
        
        binding?.electronicEyeTitle?.setTextColor(if (electronicEyeBroadcast == 1) selectedColor else unselectedColor)
        binding?.electronicEyeExpiryText?.setTextColor(if (electronicEyeBroadcast == 1) selectedColor else unselectedColor)
        binding?.electronicEyeIcon?.setBackgroundResource(if (electronicEyeBroadcast == 1) R.mipmap.icon_dianziyan_white else R.mipmap.icon_dianziyan)

        loadVipExpiry(binding?.electronicEyeExpiryText)
    }

    private fun loadVipExpiry(expiryView: TextView?) {
        // Each call starts its own loadVip(false). With any vip record, the view shows either the
        // date part of the first record's expiry or 已过期. With no records, the view is hidden.
        VipManager.getInstance().loadVip(false) { data ->
            // 检查 Fragment 状态
            if (!isAdded || context == null) {
                return@loadVip
            }
            
            if (data != null && data.vip != null && data.vip.size > 0) {
                if (expiryView != null) expiryView.visibility = View.VISIBLE
                if (VipManager.getInstance().isVip) {
                    val expiredAt = data.vip[0].expired_at
                    // Keeps the text before the first space, so an expiry like "YYYY-MM-DD
                    // hh:mm:ss" shows only "YYYY-MM-DD"; only vip[0] is read.
                    expiryView?.text = "有效期至：${expiredAt.split(" ")[0]}"
                } else {
                    expiryView?.text = "已过期"
                }
            } else {
                if (expiryView != null) expiryView.visibility = View.GONE
            }
        }
    }

    private fun updateMuteUi() {
        // The on icon marks the muted state and hides voiceSettingsLayout, so the remaining voice
        // options appear only while broadcasting.
        if (muted) {
            binding!!.ivSwitchMute.setImageResource(R.mipmap.icon_switch_on_l)
            binding!!.voiceSettingsLayout.visibility = View.GONE
        } else {
            binding!!.ivSwitchMute.setImageResource(R.mipmap.icon_switch_off_l)
            binding!!.voiceSettingsLayout.visibility = View.VISIBLE
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["isMute"]=if(muted) "静音" else "播报"
        AnalyticsUtil.trackEventWithParams("page_setting_mute",data)
    }


    private fun loadActivityImage(data: UserSettingsData) {

        // 通过 post 在布局完成后调整宽度
        binding!!.ivAd.postViewWidth(DeviceInfo.isPortrait())
        if (DeviceInfo.isPortrait()) {
            Glide.with(AppContext.getContext()).load(data.activity.img)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(binding!!.ivAd)
        } else {
            Glide.with(AppContext.getContext()).load(data.activity.img).into(binding!!.ivAd)
        }
    }

    // These helpers reach instance state only through a fragment passed in. The three tip
    // functions all speak voice_set_tip.
    companion object {
        private fun showVoiceSetTipNow() {
            AudioUtil.speak("voice_set_tip")
        }
        private fun showVoiceSetTipMedia() {
            AudioUtil.speak("voice_set_tip")
        }
        private fun showVoiceSetTipMediaLow() {
            AudioUtil.speak("voice_set_tip")
        }

        /** 更新指定视图宽度，若为竖屏则使用 dp 宽度，否则使用父容器宽度 */
        private fun updateViewWidth(view: View, portrait: Boolean, fragment: BroadcastSettingsFragment) {
            // Portrait gives 800 by 90 dp. Landscape matches the parent height and copies the
            // measured width of rlFloatWindowSize, which is why postViewWidth calls this only
            // after that container has laid out.
            val params = view.layoutParams

            if(portrait){
                params.height = ScreenUtil.dpToPx(90f)
                params.width = ScreenUtil.dpToPx(800f)
            }else{
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                params.width = fragment.binding?.rlFloatWindowSize?.measuredWidth!!
            }

            view.layoutParams = params
        }
        private fun onBydTipClick(view: View) {
            MainActivity.openManualPage()
        }
        private fun hideBydTip(fragment: BroadcastSettingsFragment, view: View) {
            // Records the dismissal time under byd_tip_show_time; updateBydTip passes that time to
            // ToastUtil.shouldHideTip before showing the tip again.
            SpHelper.putString("time", "byd_tip_show_time", System.currentTimeMillis().toString())
            fragment.binding?.bydTipLayout?.visibility = View.GONE
        }
    }
    private fun View.setViewWidth(portrait: Boolean) {
        // Only the width changes. Reassigning layoutParams makes the view request a new layout.
        val layoutParams = this.layoutParams as LinearLayout.LayoutParams
        if (portrait) {
            layoutParams.width = ScreenUtil.dpToPx(120f)
        } else {
            layoutParams.width = ScreenUtil.dpToPx(135f)
        }
        this.layoutParams = layoutParams
    }

    /** 在浮窗尺寸容器布局完成后，按其宽度调整视图尺寸 */
    private fun View.postViewWidth(portrait: Boolean) {
        // Inside the posted lambda, this is the receiver view, so the fragment is passed
        // explicitly.
        binding?.rlFloatWindowSize?.post { updateViewWidth(this, portrait, this@BroadcastSettingsFragment) }
    }

 
    override fun onDestroyView() {
        // Undoes the EventBus and volume receiver registrations from onCreateView before the view
        // is torn down.
        EventBus.getDefault().unregister(this)
        volumeReceiver?.unregister()
        super.onDestroyView()
    }

    private fun updateBydTip(bydExists: Boolean, needCheck: Boolean) {
        // 已有提示记录且满足条件时不再展示提示
        val tipsShowTime = SpHelper.getString("time", "byd_tip_show_time", "")
        // A recorded dismissal hides the tip when shouldHideTip agrees. Otherwise it shows one
        // text when bydExists, the other when needCheck, and both texts when neither flag is set.
        if (!TextUtils.isEmpty(tipsShowTime) && ToastUtil.shouldHideTip(tipsShowTime)) {
            binding?.bydTipLayout?.visibility = View.GONE
            return
        }

        binding?.bydTipLayout?.visibility = View.VISIBLE

        if (bydExists) {
            // 自启动提醒
            binding?.tipsSwitcher?.setTips("每次都要手动打开？设置自启动，开机即用")
        } else if (needCheck) {
            // 仅后台运行提醒
            binding?.tipsSwitcher?.setTips("APP频繁退出？设置允许后台运行")
        } else {
            // 同时展示两条提示
            binding?.tipsSwitcher?.setTips(
                "每次都要手动打开？设置自启动，开机即用",
                "APP频繁退出？设置允许后台运行"
            )
        }

        // Listeners are reattached on every call, and each set call replaces the earlier listener
        // rather than adding another.
        binding?.bydTipButton?.setOnClickListener { onBydTipClick(it) }
        binding?.bydTipClose?.setOnClickListener { hideBydTip(this, it) }
    }

    private fun setupClickListeners(){
        binding?.ivSwitchMute?.setOnClickListener(this)  // 静音开关
        binding?.btnSimple?.setOnClickListener(this)  // 简约播报
        binding?.btnDetailed?.setOnClickListener(this)  // 详细播报
        binding?.rlFloatWindowSize?.setOnClickListener(this)  // 浮窗尺寸
        binding?.volumeSeekBar?.setOnSeekBarChangeListener(this)  // 音量拖动条
        binding?.btnVoiceAll?.setOnClickListener(this)  // 混音模式 - 共同
        binding?.btnVoiceDown?.setOnClickListener(this)  // 混音模式 - 压低
        binding?.btnVoicePause?.setOnClickListener(this)  // 混音模式 - 暂停
        binding?.btnPlaySoundpool?.setOnClickListener(this)  // 播放协议 - Sound pool
        binding?.btnPlayMedia?.setOnClickListener(this)  // 播放协议 - Media 高版本
        binding?.ivAd?.setOnClickListener(this)  // 活动模块
        binding?.chooseVoiceLl?.setOnClickListener(this)  // 选择语音
        binding?.btnPlayMediaLow?.setOnClickListener(this)  // 播放协议 - Media 低版本
        binding?.btnShowLeft?.setOnClickListener(this)  // 左侧展开
        binding?.btnShowCenter?.setOnClickListener(this)  // 中心展开
        binding?.btnAutoHide?.setOnClickListener(this)  // 自动隐藏
        binding?.btnAlwaysShow?.setOnClickListener(this)  // 始终显示
        binding?.btnScreenOne?.setOnClickListener(this)  // 屏幕按钮 1
        binding?.btnScreenTwo?.setOnClickListener(this)  // 屏幕按钮 2
        binding?.btnScreenThree?.setOnClickListener(this)  // 屏幕按钮 3
        binding?.btnScreenFour?.setOnClickListener(this)  // 屏幕按钮 4
        binding?.btnScreenFive?.setOnClickListener(this)  // 屏幕按钮 5
        binding?.btnScreenSix?.setOnClickListener(this)  // 屏幕按钮 6
        binding?.btnScreenSeven?.setOnClickListener(this)  // 屏幕按钮 7
        binding?.btnScreenEight?.setOnClickListener(this) // 屏幕按钮 8
        binding?.rlDianziyan?.setOnClickListener(this) // 电子眼开关
        binding?.rlSafe?.setOnClickListener(this) // 安全提醒开关
        // The display count decides which screen buttons show: 1 to 7 shows that many of the first
        // seven and hides the eighth, and 8 shows all. Any other count, including 0, shows all
        // eight and shows a toast.
        var displayCount = DeviceInfo.getDisplays(context).size
        var screenNum=SpHelper.getInt("display","screen_num",0)
        // A saved id outside 1..7 is reset to 0, so a stored 9 becomes 0. updateScreenSelectionUi
        // then writes that normalised value back.
        screenNum=if(screenNum in 1..7) screenNum else 0

        val screens = listOf(
            binding?.btnScreenOne,
            binding?.btnScreenTwo,
            binding?.btnScreenThree,
            binding?.btnScreenFour,
            binding?.btnScreenFive,
            binding?.btnScreenSix,
            binding?.btnScreenSeven
        )
        when (displayCount) {
            in 1..7 -> {
                // Index i shows while i < displayCount, so three displays show buttons one to
                // three.
                for (i in 0..6) {
                    screens[i]?.visibility = if (i < displayCount) View.VISIBLE else View.GONE
                }
                binding?.btnScreenEight?.visibility = View.GONE
            }

            8 -> {
                // 显示全部屏幕按钮
                screens.forEach { it?.visibility = View.VISIBLE }
                binding?.btnScreenEight?.visibility = View.VISIBLE
            }

            else -> {
                screens.forEach { it?.visibility = View.VISIBLE }
                binding?.btnScreenEight?.visibility = View.VISIBLE
                ToastUtil.showToast("屏幕数量太多了，请联系客服告知车型")
            }
        }
        // 选择已保存的屏幕
        updateScreenSelectionUi(screenNum)

        // gps_mode_two stores 2 and any other checked id stores 1, the values loadSettingsUi reads
        // on the next load.
        binding?.gpsModeGroup?.setOnCheckedChangeListener { group, checkedId ->
            var logMsg = "";
            if(checkedId==R.id.gps_mode_two){
                SpHelper.putInt("gps","gps_model",2)
                logMsg="set Gps model:GPS_MODEL_TWO:GCJ02"
            }else{
                SpHelper.putInt("gps","gps_model",1)
                logMsg= "set Gps model:GPS_MODEL_ONE:WGS84"
            }
            AppLog.logDebug(tag,logMsg)
        }

        // Besides saving the mode, all-apps calls WindowUtil.openOnDisplay and float-only calls
        // WindowUtil.openMainActivity.
        binding?.screenModeGroup?.setOnCheckedChangeListener { group, checkedId ->
            var logMsg = "";
            if(checkedId==R.id.screen_mode_two){
                SpHelper.putInt("display","screen_display_model",2)
                WindowUtil.openOnDisplay()
                logMsg="set display model all app"
            }else{
                SpHelper.putInt("display","screen_display_model",1)
                WindowUtil.openMainActivity()
                logMsg= "set display model all float"
            }
            AppLog.logDebug(tag,logMsg)
        }
    }


}
