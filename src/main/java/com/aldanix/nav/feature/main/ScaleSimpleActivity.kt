/*
 * Lets the user tune the floating navigation bar's size, opacity, colour theme and display
 * toggles, and shows each change on a NavBarView preview that is fed test light and guide data.
 * onCreate inflates the binding and reads the saved scale. initViews then loads the stored
 * settings into the buttons and seek bars, and the seek-bar setups and click listeners are wired
 * after it. Once the first layout pass is done, adjustPreviewLayout sizes the preview area and a
 * one-shot layout listener applies the saved scale before revealing the preview. Handlers edit the
 * shared settings object from UserSettingsManager in place, then save and report it, and may
 * rescale, relayout or hide the live NavWindow. The display fields use 1 for shown and 0 for
 * hidden; showLane is -1 while the lane feature is locked for non-VIP users.
 */
package com.aldanix.nav.feature.main

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import app.main.FullscreenActivity
import app.ui.viewbinding.ScaleSimpleBinding
import app.guide.NavWindow
import app.guide.NavWindowManager
import app.guide.TrafficLightHelper
import app.util.ActiveManager
import app.util.AnalyticsUtil
import app.util.UserSettingsManager
import app.util.AppContext
import app.util.LaneIconHelper
import app.util.AppLog
import app.util.ScreenUtil
import app.util.SpHelper
import app.util.ThemeUtil
import app.util.ViewScaleUtil
import app.util.VipManager
import com.mojoxing.light.R
import com.aldanix.light.bean.LightInfoResult
import com.aldanix.nav.bean.UserSettingsData
import com.aldanix.nav.bean.VipData
import com.aldanix.nav.feature.floating.NavBarView
import com.aldanix.nav.widget.CommTitleBarView
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Settings screen for the floating navigation bar: scale, opacity, theme and display options. It
 * uses a NavBarView preview, and every change is saved and reported through UserSettingsManager.
 */
class ScaleSimpleActivity : FullscreenActivity() {

    private var titleBar: CommTitleBarView? = null
    private var seekBar: SeekBar? = null
    /**
     * Shows the scale seek bar's progress as "N%", for example "40%", not the scale ratio itself.
     */
    private var indicatorText: TextView? = null
    /**
     * Shows the opacity seek bar's progress as a percentage.
     */
    private var alphaIndicatorText: TextView? = null
    // navBarPreview用于缩放预览
    private var navBarPreview: NavBarView? = null
    private var binding: ScaleSimpleBinding? = null
    /**
     * Values used by the theme code are 1 light, 2 dark, 3 automatic and 4 follow system; only
     * applyTheme changes this field, so it keeps 3 until a theme button is pressed.
     */
    private var themeMode = 3    //当前显示颜色模式

    /**
     * Each of these four flags is 1 for shown and 0 for hidden; updateDisplayOptions and the
     * button helpers keep them in step with the settings.
     */
    private var showDistance = 1 //当前显示与是否模式
    private var showGuide = 1 //当前显示引导文案是否模式
    private var showLvbo = 1   //当前时显示仅绿波
    private var showLane = 1   //当前显示车道线是否模式

    // 布局容器引用
    private var previewLayout: RelativeLayout? = null
    /**
     * Last scale applied to the preview; the drag handler compares against it to skip repeats, and
     * onConfigurationChanged resets it to 1.
     */
    private var scale: Float = 1.0f  //初始缩放值
    /**
     * Callers pass the current values with exactly one argument flipped, so the else-if chain
     * copies only the first field that differs, checked in the order distance, guide, lane, lvbo.
     */
    private fun updateDisplayOptions(showDistance: Int, showGuide: Int, showLane: Int, showLvbo: Int) {
        if (this.showDistance != showDistance) {
            this.showDistance = showDistance
        } else if (this.showGuide != showGuide) {
            this.showGuide = showGuide
        } else if (this.showLane != showLane) {
            this.showLane = showLane
        } else if (this.showLvbo != showLvbo) {
            this.showLvbo = showLvbo
        }
        // This helper also writes the three values back into the fields, so the fields and the
        // button styling cannot drift apart.
        updateDisplayOptionButtons(this.showDistance, this.showGuide, this.showLvbo)
        // With -1 neither branch in updateLaneButtons matches, so the locked non-VIP styling set
        // in refreshVipState survives.
        updateLaneButtons(this.showLane)
        //状态数据修改调用
        val settings = UserSettingsManager.getInstance().getSettings()
        settings.float_win.show_distance = this.showDistance
        settings.float_win.fw_nav_text=this.showGuide
        // -1 only marks the lane option unavailable to non-VIP users; the stored preference stays
        if (this.showLane != -1) settings.float_win.show_lane=this.showLane
        settings.float_win.show_lvbo=this.showLvbo
        UserSettingsManager.getInstance().saveSettings(settings)
        UserSettingsManager.getInstance().reportSettings(settings)

        // 应用距离显示设置到 navBarPreview
        navBarPreview?.updateDistanceVisibility()

        // 应用速度显示设置到 navBarPreview
        navBarPreview?.updateSpeedTagVisibility()

        // 应用车道线显示设置到 navBarPreview
        navBarPreview?.updateLaneVisibility(showLane)

        // 更新仅显示绿波的布局状态
        navBarPreview?.updateLayoutForMode(showLvbo)
    }

    /**
     * Applies the chosen mode globally, restyles both the live bar and the preview with the
     * current opacity progress, persists the background value, reapplies the preview scale,
     * rescales the live bar when it is showing, and logs an analytics label.
     */
    private fun applyTheme(mode: Int) {
        themeMode = mode
        ThemeUtil.setThemeMode(mode)
        // 应用主题到浮窗和预览
        ThemeUtil.applyTheme(NavWindow.getInstance().navBarView, binding!!.seekbarAlpha.progress)
        // Unlike the live bar call above, the preview call passes the extra true flag.
        ThemeUtil.applyTheme(navBarPreview, binding!!.seekbarAlpha.progress, true)
        // 自动模式时，重新调度下次日出日落切换
        if (themeMode == 3) {
            // Only automatic mode schedules the next sunrise or sunset theme switch.
            NavWindow.getInstance().scheduleThemeRefresh()
        }
        // 更新按钮状态（确保按钮选中项正确）
        updateThemeButtons(themeMode)
        //保存主题配置文件
        var settings = UserSettingsManager.getInstance().getSettings()
        settings.float_win.background = mode
        UserSettingsManager.getInstance().saveSettings(settings)
        AppLog.logDebug("主题: " + settings.float_win.background)
        //状态数据修改调用
        UserSettingsManager.getInstance().reportSettings(settings)

        // 重新应用缩放（因为切换主题后UI可能发生变化）
        applyPreviewScale(scale)

        // 如果导航浮窗正在显示,刷新灯色信息
        if (NavWindow.getInstance().isNavBarShowing()) {
            NavWindow.getInstance().rescaleNavBar()
        }
        // 埋点
        val params: MutableMap<String, String> = HashMap()
        // Maps the mode to the analytics label; any value other than 2, 3 or 4, such as 1, falls
        // through to the light label.
        val radioText = if (themeMode == 3) {
            // 自动
            "自动"
        } else if (themeMode == 2) {
            // 深色
            "深色"
        } else if (themeMode == 4) {
            // 跟随系统
            "跟随系统"
        } else {
            // 浅色
            "浅色"
        }
        params["themeModel"] = radioText
        AnalyticsUtil.trackEventWithParams(
            "page_style_show_theme",
            params
        )
    }

    /**
     * While the user drags, the thumb's value is applied live to the floating bar and the preview;
     * the value is stored only on release. The method is called again after a configuration
     * change, and each call replaces the previous listener.
     */
    private fun setupOpacitySeekBar() {
        binding?.seekbarAlpha?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // The fromUser check keeps programmatic setProgress calls, such as the one in
                // initViews or the post below, from reapplying the theme.
                if (fromUser) {
                    // 实时应用透明度到浮窗和预览
                    ThemeUtil.applyTheme(NavWindow.getInstance().navBarView,progress)
                    ThemeUtil.applyTheme(navBarPreview, progress,true)
                    seekBar.progress = progress
                    alphaIndicatorText?.text = "$progress%"
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Saving and reporting only on release means one drag produces a single write, for
            // example opacity 60 after sliding from 80.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                var settings: UserSettingsData =
                    UserSettingsManager.getInstance().getSettings()
                settings.float_win.opacity = seekBar.progress
                UserSettingsManager.getInstance().saveSettings( settings)
                UserSettingsManager.getInstance().reportSettings(settings)

                // 埋点
                val params: MutableMap<String, String> = HashMap()
                params["alpha"] = "${seekBar.progress}%"
                AnalyticsUtil.trackEventWithParams(
                    "page_style_window_alpha",
                    params
                )
            }
        })

        // 刷新透明度滑杆进度与百分比文本
        binding?.seekbarAlpha?.post {
            // Runs after the view is attached: it writes the current progress back and syncs the
            // label, so the text matches the value set in initViews.
            binding?.seekbarAlpha?.setProgress(binding?.seekbarAlpha?.progress!!)
            alphaIndicatorText?.text = "${binding?.seekbarAlpha?.progress!!}%"
        }
    }

    /**
     * Progress 0..100 maps linearly onto ViewScaleUtil's min..max range. With a range of 0.5..1.5,
     * a saved scale of 1.0 starts the thumb at 50. Dragging only rescales the preview; releasing
     * saves the scale and updates the live window.
     */
    private fun setupScaleSeekBar() {
        val currentScale = ViewScaleUtil.getCurrentScale(this)
        val progress = scaleToProgress(currentScale)
        seekBar!!.progress = progress
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val newScale = progressToScale(progress)
                    // 检查缓存是否为空
                    if (ViewScaleUtil.getViewSizeCache().isEmpty()) {
                        AppLog.logWarn("ScaleSimpleActivity", "缓存为空，无法应用缩放")
                        return
                    }

                    // 只有当缩放值真正改变时才进行操作
                    if (abs(newScale - scale) >= 0.001f) {
                        applyPreviewScale(newScale)
                        scale = newScale
                        this@ScaleSimpleActivity.seekBar?.progress = progress
                        indicatorText?.text = "$progress%"
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // 开始拖动时不做特殊处理
            }

            // On release the steps run in this order: save the scale, pick the live window mode
            // and relayout it, rescale the bar, store its x position, and finally hide the window.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // 检查缓存是否为空
                if (ViewScaleUtil.getViewSizeCache().isEmpty()) {
                    AppLog.logError("ScaleSimpleActivity", "缓存为空，无法保存缩放值")
                    return
                }

                // The scale is recomputed from the final thumb position, so the saved value is
                // correct even if the last drag step was skipped by the threshold check.
                val finalScale = progressToScale(seekBar.progress)
                scale = finalScale

                // 保存用户选择的缩放比例
                ViewScaleUtil.saveScale(this@ScaleSimpleActivity, finalScale)

                // 浮窗显示时，按预览宽度设置窗口模式并重新布局浮窗
                if (NavWindow.getInstance().isWindowShowing()) {
                    navBarPreview?.let {
                        // The live window's mode is chosen from the preview's current pixel width,
                        // which follows the scale applied during the drag.
                        NavWindowManager.getInstance().setMode(it.width)
                        NavWindow.relayoutWindow()
                    }
                }


                // 如果导航浮窗正在显示,刷新灯色信息
                if (NavWindow.getInstance().isNavBarShowing()) {
                    NavWindow.getInstance().rescaleNavBar()
                }

                // 导航浮窗正在显示时,保存其当前位置
                if (NavWindow.getInstance().isNavBarShowing()) {
                    // 窗口宽度的一半
                    val halfWidth: Int =
                        NavWindowManager.getInstance().getWindow()?.windowParams?.width!! / 2
                    val windowX = NavWindowManager.getInstance().getWindow()?.windowParams?.x
                    val settings = UserSettingsManager.getInstance().settings
                    if (settings.float_win.expandMode == 0) {
                        SpHelper.putInt("window", "nav_window_x", windowX!!)
                        //窗口中心X轴=锚点位置+窗口宽度一半
                        SpHelper.putInt("window", "nav_window_center_x", windowX + halfWidth)
                    }else{
                        SpHelper.putInt("window", "nav_window_x", windowX!! )
                    }
                }
                // Runs whether or not the window was showing.
                NavWindow.hideWindow()
                // 埋点
                val params: MutableMap<String, String> = HashMap()
                // finalScale is a ratio, so the tracked value reads like "1.05%".
                params["widowSize"] = "$finalScale%"
                AnalyticsUtil.trackEventWithParams(
                    "page_style_window_size",
                    params
                )
            }
        })

        // 设置初始指示器文本
        seekBar?.post {
            // 重新设置seekBar的进度以确保正确显示
            val progress = scaleToProgress(currentScale)
            seekBar!!.progress = progress
            // 更新百分比文本
            indicatorText?.text = "$progress%"
        }
    }

    /**
     * In portrait the preview area gets a fixed 300dp height and no weight. In landscape it gets
     * height 0 and weight 1, so it fills whatever the LinearLayout parent has left. The cast
     * requires previewLayout's parent to be a LinearLayout.
     */
    private fun adjustPreviewLayout() {
        if (previewLayout == null) return

        val orientation = resources.configuration.orientation
        val layoutParams = previewLayout!!.layoutParams as LinearLayout.LayoutParams

        val message = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏模式：根据纵向空间限制高度
            val maxHeight =
                ScreenUtil.convertDpToPx(
                    this,
                    300f
                )// 最大高度为300dp
            layoutParams.height = maxHeight
            layoutParams.weight = 0f
            previewLayout!!.layoutParams = layoutParams
            "竖屏模式，设置预览区域最大高度为: ${300}dp (${maxHeight}px)"
        } else {
            // 横屏模式：恢复使用weight，让它占据剩余空间
            layoutParams.height = 0
            layoutParams.weight = 1f
            previewLayout!!.layoutParams = layoutParams
            "横屏模式，使用weight布局，预览区域占据剩余空间"
        }
        AppLog.logDebug("ScaleSimpleActivity", message)
    }

    /**
     * 更新显示距离、引导文案、仅显示绿波按钮的状态
     */
    private fun updateDisplayOptionButtons(showDistance: Int, showGuide: Int, showLvbo: Int) {
        // Stores the three values and styles each button as selected only when its value is
        // exactly 1; any other value shows as unselected.
        this.showDistance = showDistance
        this.showGuide = showGuide
        this.showLvbo = showLvbo
        if (showDistance == 1) {
            //显示距离框按钮
            binding?.btnDistance?.setBackgroundResource(R.drawable.bg_segment_button_corner_5_selected)
            binding?.btnDistance?.setTextColor(
                resources.getColor(R.color.setting_segment_text_selected)
            )
        } else {
            binding?.btnDistance?.setBackgroundResource(R.drawable.bg_segment_button_corner_5unselected)
            binding?.btnDistance?.setTextColor(
                resources.getColor(R.color.setting_segment_text_unselected)
            )
        }
        if (showGuide == 1) {
            //显示引导文案
            binding?.btnGuid?.setBackgroundResource(R.drawable.bg_segment_button_corner_5_selected)
            binding?.btnGuid?.setTextColor(
                resources.getColor(R.color.setting_segment_text_selected)
            )
        } else {
            binding?.btnGuid?.setBackgroundResource(R.drawable.bg_segment_button_corner_5unselected)
            binding?.btnGuid?.setTextColor(
                resources.getColor(R.color.setting_segment_text_unselected)
            )
        }
        if (showLvbo == 1) {
            //仅显示绿波
            binding?.btnLvbo?.setBackgroundResource(R.drawable.bg_segment_button_corner_5_selected)
            binding?.btnLvboTv?.setTextColor(
                resources.getColor(R.color.setting_segment_text_selected)
            )
            // In the unselected state this second text uses its own colour resource, unlike the
            // selected state.
            binding?.btnLvboTv2?.setTextColor(
                resources.getColor(R.color.setting_segment_text_selected)
            )
        } else {
            binding?.btnLvbo?.setBackgroundResource(R.drawable.bg_segment_button_corner_5unselected)
            binding?.btnLvboTv?.setTextColor(
                resources.getColor(R.color.setting_segment_text_unselected)
            )
            binding?.btnLvboTv2?.setTextColor(
                resources.getColor(R.color.setting_segment_text_unselected2)
            )
        }
    }

    /**
     * 更新车道线按钮状态
     */
    private fun updateLaneButtons(showLane: Int) {
        // Only 1 and 0 restyle the button; any other value, such as -1 for a locked lane, stores
        // the value but leaves the styling as it was.
        this.showLane = showLane
        if (showLane == 1) {
            // 显示车道线
            binding?.btnLane?.setBackgroundResource(R.drawable.bg_segment_button_corner_5_selected)
            binding?.btnLane?.setTextColor(
                resources.getColor(R.color.setting_segment_text_selected))
        } else if (showLane == 0) {
            // 车道线隐藏
            binding?.btnLane?.setBackgroundResource(R.drawable.bg_segment_button_corner_5unselected)
            binding?.btnLane?.setTextColor(
                resources.getColor(R.color.setting_segment_text_unselected))
        }
    }

    /**
     * 更新主题选择按钮状态
     *
     * 逻辑：
     * - 1 浅色 / 2 深色：隐藏 tvBgTip
     * - 3 自动：显示 tvBgTip，内容为"按日出日落时间自动切换深浅色"
     * - 4 跟随系统：显示 tvBgTip，内容为"跟随车机主题自动切换深浅色，可能受系统限制而失效"
     */
    private fun updateThemeButtons(themeMode: Int) {
        // Each branch marks one of the four buttons selected and the other three unselected; a
        // mode outside 1..4 leaves every button and the tip unchanged.
        when (themeMode) {
            1 -> {
                // 浅色模式：隐藏提示文案
                binding?.tvBgTip?.visibility = View.GONE
                binding?.btnColorLight?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnColorLight?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnColorAuto?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorAuto?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorDeep?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorDeep?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorFollowSys?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorFollowSys?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
            2 -> {
                // 深色模式：隐藏提示文案
                binding?.tvBgTip?.visibility = View.GONE
                binding?.btnColorDeep?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnColorDeep?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnColorLight?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorLight?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorAuto?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorAuto?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorFollowSys?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorFollowSys?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
            3 -> {
                // 自动模式：显示日出日落提示
                binding?.tvBgTip?.visibility = View.VISIBLE
                binding?.tvBgTip?.text = "按日出日落时间自动切换深浅色"
                binding?.btnColorAuto?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnColorAuto?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnColorLight?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorLight?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorDeep?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorDeep?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorFollowSys?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorFollowSys?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
            4 -> {
                // 跟随系统模式：显示系统限制提示
                binding?.tvBgTip?.visibility = View.VISIBLE
                binding?.tvBgTip?.text = "跟随车机主题自动切换深浅色，可能受系统限制而失效"
                binding?.btnColorFollowSys?.setBackgroundResource(R.drawable.bg_segment_button_selected)
                binding?.btnColorFollowSys?.setTextColor(resources.getColor(R.color.setting_segment_text_selected))
                binding?.btnColorDeep?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorDeep?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorLight?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorLight?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
                binding?.btnColorAuto?.setBackgroundResource(R.drawable.bg_segment_button_unselected)
                binding?.btnColorAuto?.setTextColor(resources.getColor(R.color.setting_segment_text_unselected))
            }
        }
    }

    /**
     * 设置 NavBarView 布局监听器，在布局完成后应用缓存的缩放比例
     */
    private fun setupLayoutListener() {
        // Registers a one-shot global layout listener that applies the saved scale to the preview
        // and then reveals it; the preview stays INVISIBLE, as set in initViews, until that
        // happens.
        if (navBarPreview == null) return

        navBarPreview!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 移除监听器以避免重复调用
                navBarPreview!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // 检查缓存是否为空
                if (ViewScaleUtil.getViewSizeCache().isEmpty()) {
                    AppLog.logWarn("ScaleSimpleActivity", "基准值缓存为空，无法应用缩放")
                    return
                }

                // 检查视图是否已完成布局，如果宽度和高度都为0，则延迟重试
                if (navBarPreview!!.width <= 0 && navBarPreview!!.height <= 0) {
                    AppLog.logWarn("ScaleSimpleActivity", "视图布局未完成，延迟重试")
                    // Calling setupLayoutListener again registers a fresh listener that waits for
                    // a later layout pass.
                    navBarPreview!!.postDelayed({ setupLayoutListener() }, 50)
                    return
                }

                // 读取已保存的缩放比例
                val currentRatio = ViewScaleUtil.getCurrentScale(this@ScaleSimpleActivity)
                applyPreviewScale(currentRatio)

                // 更新本地变量
                scale = currentRatio

                AppLog.logDebug("ScaleSimpleActivity", "已应用缓存的缩放比例: $currentRatio")

                // The preview becomes visible 500 ms after scaling, so it is not shown at its
                // unscaled size.
                navBarPreview?.postDelayed({
                    // 布局完成后，显示navBarPreview
                    navBarPreview?.visibility = View.VISIBLE
                },500)
            }
        })
    }

    /**
     * Does nothing before initViews has found the preview; each change of layout or theme calls
     * this again so the new content is scaled too.
     */
    private fun applyPreviewScale(newScale: Float) {
        if (navBarPreview == null) return
        // 对预览视图树应用缩放
        ViewScaleUtil.applyScaleToTree(navBarPreview!!, newScale, true)
    }

    /**
     * Clamps into min..max, then maps linearly onto 0..100 and truncates. With a range of
     * 0.5..1.5, a scale of 1.234 gives 73.4, which becomes 73. A round trip can shift by one: with
     * a range of 0.8..1.2, 0.81 maps back to 2.5, which truncates to 2.
     */
    private fun scaleToProgress(newScale: Float): Int {
        val minScale = ViewScaleUtil.getMinScale(this)
        val maxScale = ViewScaleUtil.getMaxScale(this)
        // 确保当前缩放值在有效范围内
        val clampedScale = if (newScale < minScale) minScale else if (newScale > maxScale) maxScale else newScale
        return (((clampedScale - minScale) / (maxScale - minScale)) * 100).toInt()
    }

    /**
     * Linear inverse of scaleToProgress, rounded up to two decimals. With a range of 0.8..1.2 and
     * progress 1, the raw value is 0.804; times 100 that is 80.4, the ceiling is 81, and the
     * result is 0.81.
     */
    private fun progressToScale(progress: Int): Float {
        val minScale = ViewScaleUtil.getMinScale(this)
        val maxScale = ViewScaleUtil.getMaxScale(this)
        // 向上取整到小数点后2位
        val rawScale = minScale + (maxScale - minScale) * progress / 100f
        val scale = 100 * rawScale
        return (ceil(scale.toDouble()) / 100).toFloat()
    }

    /**
     * Called from the loadVip callback with non-null data, and by VipWebviewDialog after a VIP
     * change. btnLane gets its click listener only here, so it does nothing until then.
     */
    fun refreshVipState(){
        //车道保持是否开通
        val flag = VipManager.getInstance().isVip()
        // VIP path: turns off LaneIconHelper, restores the button from the stored show_lane value,
        // and installs the real toggle.
        if(flag){
            try {
                var value = LaneIconHelper.getInstance()
                value.active = false
                updateLaneButtons(UserSettingsManager.getInstance().getSettings().float_win.show_lane)

                // 车道线显示/隐藏按钮
                binding?.btnLane?.setOnClickListener(View.OnClickListener { v: View? ->
                    updateDisplayOptions(showDistance, showGuide, if (showLane == 1) 0 else 1, showLvbo)
                    applyPreviewScale(scale) // 重新应用缩放，因为布局可能发生变化

                    // 埋点
                    val params: MutableMap<String, String> = HashMap()
                    // Read after updateDisplayOptions, so the label reports the new state.
                    params["showLane"] = if (showLane == 1) "显示" else "隐藏"
                    AnalyticsUtil.trackEventWithParams(
                        "page_style_show_lane",
                        params
                    )
                })
            }catch (e : Exception){
                // An exception here is only printed, so the lane button may keep its previous
                // click behaviour.
                e.printStackTrace()
            }
        }else{

            // Setting -1 stops updateDisplayOptions from writing show_lane and stops
            // updateLaneButtons from restyling, so the stored preference and the locked look both
            // survive other toggles.
            showLane=-1
            var value = LaneIconHelper.getInstance()
            value.active = true
            // VIP未开通变成深色
            binding?.btnLane?.setTextColor(resources.getColor(R.color.setting_bg_dark))
           binding?.btnLane?.setBackgroundResource(R.drawable.bg_dianziyan_no_vip)

           binding?.btnLane?.setOnClickListener {
               // While locked, a click opens the VIP dialog instead of toggling the lane display.
               ActiveManager.getInstance().showVipWebviewDialog(this,"scaleSimple")
           }
        }
        // Both paths end by pushing the lane state, which is -1 when locked, to the preview and
        // rescaling it, because the lane row can change the preview's size.
        navBarPreview?.updateLaneVisibility(showLane)
        applyPreviewScale(scale)
    }

    /**
     * Each toggle flips its flag between 1 and 0 through updateDisplayOptions, and a non-1 value
     * becomes 1. The live window is then hidden for distance and lvbo and relaid out for guide.
     * Every analytics label is read after the update, so it reports the new state.
     */
    private fun bindClickListeners() {
        // 显示距离按钮
        binding?.btnDistance?.setOnClickListener(View.OnClickListener { v: View? ->
            updateDisplayOptions(if (showDistance == 1) 0 else 1, showGuide, showLane, showLvbo)
            // Hides the live window after the distance change so the bar is not left showing its
            // old content.
            NavWindow.hideWindow()
            // 埋点
            val params: MutableMap<String, String> = HashMap()
            params["showDistance"] = if (showDistance == 1) "显示" else "隐藏"
            AnalyticsUtil.trackEventWithParams(
                "page_style_show_distance",
                params
            )
        })
        // 引导文案按钮
        binding?.btnGuid?.setOnClickListener(View.OnClickListener { v: View? ->
            updateDisplayOptions(showDistance, if (showGuide == 1) 0 else 1, showLane, showLvbo)
            // The guide text toggle relays out the live window rather than hiding it.
            NavWindow.relayoutWindow()
            // 埋点
            val params: MutableMap<String, String> = HashMap()
            params["showGuid"] = if (showGuide == 1) "显示" else "隐藏"
            AnalyticsUtil.trackEventWithParams(
                "page_style_show_guid_text",
                params
            )
        })
        // 仅显示绿波按钮
        binding?.btnLvbo?.setOnClickListener(View.OnClickListener { v: View? ->
            updateDisplayOptions(showDistance, showGuide, showLane, if (showLvbo == 1) 0 else 1)
            applyPreviewScale(scale) // 重新应用缩放，因为布局可能发生变化
            //隐藏浮动窗口
            NavWindow.hideWindow()

            // 应用仅显示绿波的设置
            UserSettingsManager.getInstance().applyLvboSettings()

            // 埋点
            val params: MutableMap<String, String> = HashMap()
            params["showLvbo"] = if (showLvbo == 1) "显示" else "隐藏"
            AnalyticsUtil.trackEventWithParams(
                "page_style_show_lvbo",
                params
            )
        })
        //颜色设置按钮点击响应
        // 深色
        binding?.btnColorDeep?.setOnClickListener(View.OnClickListener { v: View? ->
            applyTheme(2)
        })

        // 浅色
        binding?.btnColorLight?.setOnClickListener(View.OnClickListener { v: View? ->
            applyTheme(1)
        })

        // 自动
        binding?.btnColorAuto?.setOnClickListener(View.OnClickListener { v: View? ->
            applyTheme(3)
        })

        // 跟随系统
        binding?.btnColorFollowSys?.setOnClickListener(View.OnClickListener { v: View? ->
            applyTheme(4)
        })
    }

    /**
     * Looks views up by id, prepares the hidden preview with test data, starts the VIP lookup, and
     * reflects the stored settings in every control. setupScaleSeekBar and setupOpacitySeekBar run
     * after this, so the initial progress set here comes before any listener exists.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        // 初始化一下
        titleBar = findViewById(R.id.comm_title_bar)
        seekBar = findViewById(R.id.seekbar_scale)
        indicatorText = findViewById(R.id.tv_indicator)
        alphaIndicatorText = findViewById(R.id.tv_indicator_alpha)
        navBarPreview = findViewById(R.id.view_nav_bar_preview)
        // 初始化布局容器
        previewLayout = findViewById(R.id.layout_preview)


        // 设置标题栏返回点击事件
        titleBar?.setOnBackClickListener { v: View? -> finish() }

        // The preview never shows live data; it is driven by the test light info and the default
        // guide info.
        val testLight: LightInfoResult = TrafficLightHelper.buildTestLightInfo()

        navBarPreview?.visibility = View.INVISIBLE

        // 初始化预览区域设置（设置测试数据）
        navBarPreview?.updateLights(testLight, true)

        //适配 动态导航 信号灯
        navBarPreview?.updateGuideState(TrafficLightHelper.defaultGuideInfo())

        var settingConfig =UserSettingsManager.getInstance().getSettings()
        //车道保持时间
        VipManager.getInstance().loadVip(false) { vipData: VipData? ->
            if (vipData != null) {
                // Only non-null data is handled; a null result leaves the lane time label and the
                // VIP state untouched. The user counts as VIP when the vip list is non-empty, and
                // the first entry decides between the expiry text, which keeps only the part
                // before the first space, and "已过期".
                val isVip = !vipData.vip.isNullOrEmpty()
                if (!isVip) {
                    binding?.tvLaneTime?.visibility = View.INVISIBLE
                } else {
                    binding?.tvLaneTime?.visibility = View.VISIBLE
                    //判断 车道保持是否有效
                    if (vipData.vip[0].isIs_vip) {
                        binding?.tvLaneTime?.text =
                            "有效期至：" + vipData.vip[0].expired_at.split(" ")[0]
                    } else {
                        binding?.tvLaneTime?.text = "已过期"
                    }
                }
                //刷新VIP状态
                refreshVipState()
            }
        }

        //透明度滑杆
        val opacity = settingConfig.float_win.opacity
        // No listener is attached yet, so this only positions the thumb; the preview gets the
        // value through the explicit applyTheme call at the end.
        binding?.seekbarAlpha?.setProgress(opacity)
        //获取SP层主题模式设置数据,匹配当前选中项
        updateThemeButtons(settingConfig.float_win.background)

        //显示文案初始化  显示距离.显示引导文字.仅显示绿波
        updateDisplayOptionButtons(
            settingConfig.float_win.show_distance, settingConfig
                .float_win.fw_nav_text, settingConfig.float_win.show_lvbo
        )
        //车道线按钮初始化
        updateLaneButtons(settingConfig.float_win.show_lane)

        // 初始化仅显示绿波布局状态
        navBarPreview?.updateLayoutForMode(settingConfig.float_win.show_lvbo)
        // 初始化透明度滑杆时，应用当前透明度值
        val currentAlpha = binding!!.seekbarAlpha.progress
        // This preview call uses the two-argument form, without the true flag that applyTheme
        // passes.
        ThemeUtil.applyTheme(navBarPreview, currentAlpha)
    }


    /**
     * After a rotation the scale field is reset to 1. After 200 ms the method re-sizes the preview
     * area, re-reads the saved scale, rebuilds both seek bars and re-registers the layout
     * listener. Errors in either stage are logged and do not propagate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLog.logDebug(
            "ScaleSimpleActivity",
            "onConfigurationChanged() called, orientation changed"
        )

        try {
            // 重置当前缩放值
            scale=1f
            // 延迟重新应用缩放，确保布局完成
            if (navBarPreview != null) {
                // The 200 ms delay lets the new orientation's layout settle before the preview is
                // measured.
                navBarPreview!!.postDelayed({
                    try {
                        // 调整预览布局
                        adjustPreviewLayout()
                        // 重新读取保存的缩放值
                        ViewScaleUtil.readScale(AppContext.getContext())
                        // 重新初始化缩放滑块（因为方向变化）
                        setupScaleSeekBar()
                        // 重新初始化透明度滑块
                        setupOpacitySeekBar()
                        // 重新设置布局监听器
                        setupLayoutListener()
                    } catch (e: Exception) {
                        AppLog.logError(
                            "ScaleSimpleActivity",
                            "onConfigurationChanged() called, orientation changed, error: " + e.message
                        )
                    }
                }, 200)
            }
        } catch (e: Exception) {
            AppLog.logError(
                "ScaleSimpleActivity",
                "onConfigurationChanged() called, orientation changed, error: " + e.message
            )
        }
    }

    /**
     * Order matters: readScale and the range refresh run before setupScaleSeekBar maps the saved
     * scale onto progress, and the preview work is posted so that it runs after the first layout
     * pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //view Binding
        // 视图绑定
        binding = ScaleSimpleBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        // 读取保存的缩放值
        ViewScaleUtil.readScale(this)

        // 检测并刷新过期的缩放范围
        var needRefreshScale = false
        try {
            // An exception is logged and treated as no refresh, leaving needRefreshScale false.
            needRefreshScale = ViewScaleUtil.refreshScaleRangeIfOutdated(this)
        } catch (e: Exception) {
            AppLog.logError("ScaleSimpleActivity", "refreshScaleRangeIfOutdated() Exception: " + e.message, e)
        }
        if (needRefreshScale) {
            AppLog.logDebug("ScaleSimpleActivity", "缩放范围已更新，将刷新页面")
        }

        // 初始化界面组件
        initViews()
        // 初始化scaleSeekBar（需要在缓存初始化后进行）
        setupScaleSeekBar()
        // 初始化透明度滑块
        setupOpacitySeekBar()
        // 绑定各组件点击事件
        bindClickListeners()

        // 延迟执行，确保布局已完成，然后调整预览布局
        if (navBarPreview != null) {
            // Inside the post the preview area is sized first, the scale seek bar is rebuilt if
            // the range changed, and only then does the layout listener apply the scale.
            navBarPreview!!.post {
                try {
                    adjustPreviewLayout()
                    // 如果刷新了缩放范围，需要重新设置seekBar
                    if (needRefreshScale) {
                        setupScaleSeekBar()
                    }
                    // 设置布局监听器，确保在布局完成后应用保存的缩放值
                    setupLayoutListener()
                } catch (e: Exception) {
                    AppLog.logError(
                        "ScaleSimpleActivity",
                        "onCreate() called, orientation changed, error: " + e.message
                    )
                }
            }
        }

        // 车道功能未解锁时埋点
        if (VipManager.getInstance().getUserInfo() != null) {
            // The user info is fetched a second time for the null check and lane test below.
            val info = VipManager.getInstance().getUserInfo()
            // Tracked only when user info exists and the settings' lane (the server's lane unlock
            // flag) is 0.
            if (info != null && UserSettingsManager.getInstance().getSettings().lane == 0) {
                val params: MutableMap<String, String> = HashMap()
                params["page"] = "浮窗设置也页面"
                AnalyticsUtil.trackEventWithParams(
                    "event_page_lane_unlock",
                    params
                )
            }
        }
    }

    /**
     * Adds nothing beyond the superclass.
     */
    override fun onResume() {
        super.onResume()
    }
}
