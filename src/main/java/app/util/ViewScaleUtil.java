/*
 * Captures the pixel sizes, paddings, margins and text sizes of string-tagged views in a
 * navigation bar layout as a baseline, derives allowed scale ranges for portrait and landscape
 * from the screen size, and reapplies baseline times scale to a live view tree. All state is held
 * in static fields: viewSizeCache, plus a min, max and current scale for each orientation, each -1
 * until set and mirrored in the view_scale SP table. loadScaleData is the entry point: it reuses
 * memory, else reads SP, else adds a hidden NavBarView to an Activity, waits for layout and runs
 * calibrateScale, which measures, computes both ranges and saves everything. applyScaleToTree then
 * walks the descendants and hands each tagged view to the text, image, group or plain-view routine
 * by its type.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.ViewSizeInfo;
import com.aldanix.nav.feature.floating.NavBarView;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.guide.NavWindow;
import app.light.CrossTliHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * View 缩放工具类
 * 
 * 用于缓存和恢复 View 的大小信息。
 * 
 * 主要功能：
 * 1. 缓存基准 View 大小信息（captureViewSizes）
 * 2. 根据缩放比例应用 View 大小（applyScaleToTree）
 * 3. 加载和保存缩放比例到 SP（loadScaleData）
 * 4. 计算缩放范围（computeScaleRange）
 */
public class ViewScaleUtil {

    // View 大小缓存（key: view tag 或标识）
    public static Map<String, ViewSizeInfo> viewSizeCache = new HashMap<>();
    
    // 缩放范围与当前缩放比例（横屏 / 竖屏）
    public static float horizontalMinScale = -1f;
    /**
     * -1 marks a value that has not been computed or loaded. loadScaleData treats a min or max
     * that is not above zero as missing. getCurrentScale maps a negative current scale to 1.0, but
     * getMinScale and getMaxScale return the -1 unchanged, so callers of those two must check for
     * it.
     */
    public static float horizontalMaxScale = -1f;
    public static float horizontalScale = -1f;

    /**
     * Follows the same sentinel rules as the landscape trio. Which trio is used is decided on each
     * call by DeviceInfo.isPortrait(), not stored.
     */
    public static float verticalMinScale = -1f;
    public static float verticalMaxScale = -1f;
    public static float verticalScale = -1f;
    /**
     * 设置横屏缩放比例
     */
    public static void setHorizontalScale(float scale) {
        // Changes memory only. Unlike saveScale, none of these setters writes to SP, so the value
        // is gone on restart unless something else persists it.
        horizontalScale = scale;
    }

    /**
     * 设置竖屏缩放比例
     */
    public static void setVerticalScale(float scale) {
        verticalScale = scale;
    }

    /**
     * 整体替换 viewSizeCache（保持引用不变）
     * <p>
     * 语义：
     * - 使用 clear()+putAll() 保持 viewSizeCache 的引用稳定（该字段是 static），
     *   避免因为重新赋值导致不同模块读到不同实例的问题。
     * - 允许传入 null：此时清空缓存。
     */
    public static void replaceViewSizeCache(Map<String, ViewSizeInfo> newCache) {
        // Precondition: newCache must not be viewSizeCache itself, because clear() would empty it
        // before putAll() copies from it, leaving an empty cache. putAll copies references, so the
        // ViewSizeInfo objects are shared with newCache.
        if (newCache != null) {
            viewSizeCache.clear();
            viewSizeCache.putAll(newCache);
        }else{
            viewSizeCache.clear();
        }
    }

    /**
     * 设置横屏缩放最大比例
     */
    public static void setHorizontalMaxScale(float maxScale) {
        horizontalMaxScale = maxScale;
    }

    /**
     * 设置竖屏缩放最大比例
     */
    public static void setVerticalMaxScale(float maxScale) {
        verticalMaxScale = maxScale;
    }

    /**
     * 设置横屏最小缩放比例
     */
    public static void setHorizontalMinScale(float minScale) {
        horizontalMinScale = minScale;
    }

    /**
     * 设置竖屏最小缩放比例
     */
    public static void setVerticalMinScale(float minScale) {
        verticalMinScale = minScale;
    }

    /**
     * 设置横屏缩放范围
     */
    public static void setHorizontalScaleRange(float minScale, float maxScale) {
        // Stores both bounds without checking that min is at most max or that either is positive.
        // Callers pass values from computeScaleRange or from SP.
        horizontalMinScale = minScale;
        horizontalMaxScale = maxScale;
    }

    /**
     * 设置竖屏缩放范围
     */
    public static void setVerticalScaleRange(float minScale, float maxScale) {
        verticalMinScale = minScale;
        verticalMaxScale = maxScale;
    }

    /**
     * 获取当前缓存的 View 大小信息
     * 
     * @return 当前 viewSizeCache
     */
    public static Map<String, ViewSizeInfo> getViewSizeCache() {
        // Returns the live static map, not a copy, so any change a caller makes is seen by every
        // apply routine and by refreshScaleRangeIfOutdated.
        return viewSizeCache;
    }

    /**
     * 获取横屏最大缩放比例
     */
    public static float getHorizontalMaxScale() {
        return horizontalMaxScale;
    }

    /**
     * 获取竖屏最大缩放比例
     */
    public static float getVerticalMaxScale() {
        return verticalMaxScale;
    }

    /**
     * 获取横屏最小缩放比例
     */
    public static float getHorizontalMinScale() {
        return horizontalMinScale;
    }

    /**
     * 获取竖屏最小缩放比例
     */
    public static float getVerticalMinScale() {
        return verticalMinScale;
    }

    /**
     * Returns the raw field, which may be -1; getCurrentScale is the variant that substitutes 1.0.
     */
    public static float getHorizontalScale() {
        return horizontalScale;
    }

    public static float getVerticalScale() {
        return verticalScale;
    }

    /**
     * 保存 View 大小信息到 SP
     * 
     * @param infos View 大小信息映射
     */
    public static void saveBaseline(Map<String, ViewSizeInfo> infos) {
        // Empty input is refused, so an empty capture never overwrites a baseline saved earlier.
        if (infos == null || infos.isEmpty()) {
            AppLog.logWarn("ViewScaleUtil", 
                "基准值缓存为空，无法保存到 SP");
            return;
        }
        try {
            String json = JsonUtil.toJson(infos);
            // One SP key holds the baseline for both orientations, and readBaselineCache reads the
            // same key. A serialization error is logged and swallowed before the write, so the
            // previous stored value remains.
            SpHelper.putString("view_scale", "view_size_cache_horizontal", json);
            AppLog.logDebug("ViewScaleUtil", 
                "基准值已保存到 SP，共 " + infos.size() + " 个 View");
        } catch (Exception e) {
            AppLog.logError("ViewScaleUtil", 
                "保存基准值到 SP 失败: " + e.getMessage());
        }
    }


    /**
     * 保存缩放范围到 SP
     */
    public static void saveScaleRange(boolean isVertical, float minScale, float maxScale) {
        // Writes SP and the matching memory fields together, so a later readScaleRange returns the
        // same bounds that are in memory now.
        if (isVertical) {
            SpHelper.putFloat("view_scale", "scale_min_vertical", minScale);
            SpHelper.putFloat("view_scale", "scale_max_vertical", maxScale);
            verticalMinScale = minScale;
            verticalMaxScale = maxScale;
            AppLog.logDebug("ViewScaleUtil", "竖屏缩放范围已保存到 SP: [" + minScale + ", " + maxScale + "]");
        }else{
            SpHelper.putFloat("view_scale", "scale_min_horizontal", minScale);
            SpHelper.putFloat("view_scale", "scale_max_horizontal", maxScale);
            horizontalMinScale = minScale;
            horizontalMaxScale = maxScale;
            AppLog.logDebug("ViewScaleUtil", "横屏缩放范围已保存到 SP: [" + minScale + ", " + maxScale + "]");
        }
    }

    /**
     * 保存缩放比例到 SP
     * 
     * @param context 上下文
     * @param scale 缩放比例
     */
    public static void saveScale(Context context, float scale) {
        // The orientation at call time decides which scale is stored; a value chosen in portrait
        // is never copied to the landscape key.
        boolean isPortrait = DeviceInfo.isPortrait();
        if (isPortrait) {
            verticalScale = scale;
            SpHelper.putFloat("view_scale", "scale_vertical", scale);
            AppLog.logDebug("ViewScaleUtil", "竖屏缩放比例已保存到 SP: " + scale);
        }else{
            horizontalScale = scale;
            SpHelper.putFloat("view_scale", "scale_horizontal", scale);
            AppLog.logDebug("ViewScaleUtil", "横屏缩放比例已保存到 SP: " + scale);
        }
        //主动上报缩放比例
        NavApi.getInstance().submitSettings(UserSettingsManager.getInstance().getSettings(), new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> apiResponse) {

            }

            @Override
            public void onFailure(String message) {
                AppLog.logError("ViewScaleUtil", "上报缩放比例失败: " + message);
            }
        });
    }

    /**
     * 应用大小到单个 View
     * 
     * <p>根据基础大小和缩放比例计算新的 View 大小。</p>
     * @param view 目标 View
     * @param baseSize 基础大小信息
     * @param targetScale 目标缩放比例
     */
    public static void applyViewSize(View view, ViewSizeInfo baseSize, float targetScale) {
        // Handles tagged views that are not a matching TextView, ImageView or ViewGroup. Only
        // height is scaled: a base of 40 px at scale 1.5 gives Math.round(60.0) = 60. Width,
        // margins and padding are left as they are, and a base height of 0 leaves the current
        // height unchanged.
        if (view == null || baseSize == null) {
            return;
        }

        // 计算缩放后的大小
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // 只缩放 height，width 保持不变
            if (baseSize.height > 0) {
                lp.height = Math.round(baseSize.height * targetScale);
            }

            // setLayoutParams runs even when height was not changed; it hands the same params back
            // and requests a new layout.
            view.setLayoutParams(lp);
        }
    }

    /**
     * 设置图片View的大小（车道数超过 9 时车道图标缩小为 70%）
     */
    public static void applyImageSize(ImageView imageView, ViewSizeInfo baseSize, float targetScale,boolean isSkipLaneLog) {
        if (imageView == null || baseSize == null) {
            return;
        }
        // 计算缩放后的大小
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp != null) {
            // width 和 height 都缩放（保持宽高比）
            if (baseSize.width > 0) {
                // The lane factor applies only when more than nine lanes are reported, the tag
                // contains lane_img_ and isSkipLaneLog is false. For example, base width 40 px at
                // scale 1.5 with 10 lanes gives round(40 × 1.5 × 0.7) = 42 px, and with 9 lanes it
                // gives 60 px. Width and height compute the factor the same way, so the aspect
                // ratio holds.
                int lane = LaneIconHelper.getInstance().getLane();
                float scaleLane = 1;
                // String.valueOf turns a null tag into the text null, so an untagged image never
                // matches the lane test.
                if (lane>9&&String.valueOf(imageView.getTag()).contains("lane_img_")&&!isSkipLaneLog){
                    scaleLane = 0.7f;
                }
                lp.width = Math.round(baseSize.width * targetScale*scaleLane);
            }
            if (baseSize.height > 0) {
                int lane = LaneIconHelper.getInstance().getLane();
                float scaleLane = 1;
                if (lane>9&&String.valueOf(imageView.getTag()).contains("lane_img_")&&!isSkipLaneLog){
                    scaleLane = 0.7f;
                }
                lp.height = Math.round(baseSize.height * targetScale*scaleLane);
            }

            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                // Margins and padding use the plain scale without the lane factor, so a shrunk
                // lane icon keeps its full-scale spacing.
                marginLp.leftMargin = Math.round(baseSize.marginLeft * targetScale);
                marginLp.topMargin = Math.round(baseSize.marginTop * targetScale);
                marginLp.rightMargin = Math.round(baseSize.marginRight * targetScale);
                marginLp.bottomMargin = Math.round(baseSize.marginBottom * targetScale);
            }

            imageView.setLayoutParams(lp);
        }

        // 缩放 padding
        imageView.setPadding(
                Math.round(baseSize.paddingLeft * targetScale),
                Math.round(baseSize.paddingTop * targetScale),
                Math.round(baseSize.paddingRight * targetScale),
                Math.round(baseSize.paddingBottom * targetScale)
        );
    }

    /**
     * captureViewSizesRecursive stores text size in pixels through getTextSize, so it is reapplied
     * with COMPLEX_UNIT_PX. The default setTextSize unit is sp, which would convert the value
     * again by density and font scale. For example, a base of 42 px at 0.8 gives 33.6 px. The
     * width and height of a TextView are never touched here.
     */
    public static void applyTextSize(TextView textView, ViewSizeInfo baseSize, float targetScale) {
        if (textView == null || baseSize == null) {
            return;
        }
        
        // 获取当前颜色，确保不透明
        int color = textView.getCurrentTextColor();
        // Keeps the RGB bits and forces alpha to 0xFF, so 0x80FF0000 becomes 0xFFFF0000. The color
        // is read before any change, so the same opaque value is set again after the size change
        // and after the layout params update.
        color = color & 0xFFFFFF | 0xFF000000;

        // 缩放 text size
        if (baseSize.textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize.textSize * targetScale);
            // 重新设置颜色（确保不透明）
            textView.setTextColor(color);
        }

        // 缩放 padding
        textView.setPadding(
                Math.round(baseSize.paddingLeft * targetScale),
                Math.round(baseSize.paddingTop * targetScale),
                Math.round(baseSize.paddingRight * targetScale),
                Math.round(baseSize.paddingBottom * targetScale)
        );

        // 缩放 margin（如果 TextView 在容器中）
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        // Margins are scaled only when the parent uses margin-aware params. Otherwise only text
        // size and padding change, and no layout params are set again.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
            marginLp.leftMargin = Math.round(baseSize.marginLeft * targetScale);
            marginLp.topMargin = Math.round(baseSize.marginTop * targetScale);
            marginLp.rightMargin = Math.round(baseSize.marginRight * targetScale);
            marginLp.bottomMargin = Math.round(baseSize.marginBottom * targetScale);
            
            // 重新设置 LayoutParams，确保更改生效
            textView.setLayoutParams(lp);
            
            // 重新设置颜色，确保在 LayoutParams 更改后颜色不透明
            textView.setTextColor(color);
        }
    }

    /**
     * 应用缩放到单个 View（根据 tag 查找缓存）
     * 
     * <p>检查 View 的 tag，如果有且缓存中存在，则应用该缓存的大小。</p>
     * 
     * @param parentView 父容器视图
     */
    public static void applyTaggedViewSize(ViewGroup parentView) {
        if (parentView == null){
            return;
        }

        // Unlike applyScaleRecursive, this scales the given group itself and not its children. It
        // always uses the stored scale for the current orientation, or 1.0 if that is unset. It
        // passes isSkipLaneLog = false, so rl_nav_bar takes the expand-mode and reserved-width
        // branch.
        Object tag = parentView.getTag();
        if (tag != null && tag instanceof String) {
            // 根据 tag 查找缓存
            String tagStr = (String) tag;
            // 获取当前缩放比例
            float currentScale = getCurrentScale(AppContext.getContext());
            ViewSizeInfo baseSize = viewSizeCache.get(tagStr);
            if (baseSize != null) {
                applyGroupSize(parentView, baseSize, currentScale, tagStr,false);
            }
        }
    }
    /**
     * Sets height, width, margins and padding for one tagged group, with special cases chosen by
     * tag: rl_nav_bar height and width, rl_root corner radius, lane_ll width and radius, and base
     * widths for rl_lvbo, rl_lvbo_speed and rl_only. tagStr must be non-null because it is
     * compared with equals. The steps run in order, and a later width assignment overwrites an
     * earlier one.
     */
    public static void applyGroupSize(ViewGroup viewGroup, ViewSizeInfo baseSize, float targetScale,
                                       String tagStr,boolean isSkipLaneLog) {
        if (viewGroup == null || baseSize == null) {
            return;
        }
        
        // 计算缩放后的大小
        ViewGroup.LayoutParams lp = viewGroup.getLayoutParams();
        if (lp != null) {
            // 缩放 height
            if (baseSize.height > 0) {
                int height;
                // rl_nav_bar 的高度根据车道、绿波、限速的显示状态确定
                if (tagStr.equals("rl_nav_bar")){
                    // A non-VIP user is treated as having lanes off whatever the show_lane setting
                    // says. The rl_root block below repeats the same rule.
                    int isLane = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane();
                    if (!VipManager.getInstance().isVip()) {
                        isLane = 0;
                    }
                    int isLvbo = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lvbo();
                    View llLane = null;
                    View llLight = null;
                    View rlLvbo = null;
                    // The lane, light and lvbo views come from the live window's NavBarView when
                    // one exists. When it is absent they stay null, and then only the first and
                    // third condition groups can choose the short height.
                    if (NavWindow.getInstance().getNavBarView() != null) {
                        llLane = NavWindow.getInstance().getNavBarView().getLaneLL();
                        llLight = NavWindow.getInstance().getNavBarView().getLightLL();
                        rlLvbo = NavWindow.getInstance().getNavBarView().getLvboRL();
                    }
                    // 根据页面状态确定滤镜高度
                    if ((isLane != 1 && isLvbo != 1 && !SpeedLimitIconMapper.getInstance().enabled)
                            || (llLane != null && !isSkipLaneLog && llLane.getVisibility() == View.GONE
                                    && rlLvbo != null && rlLvbo.getVisibility() == View.GONE
                                    && !SpeedLimitIconMapper.getInstance().enabled)
                            || (isSkipLaneLog && SpeedLimitIconMapper.getInstance().enabled && isLane != 1 && isLvbo != 1)
                            || (!isSkipLaneLog && llLane != null
                                    && (llLane.getVisibility() == View.VISIBLE || SpeedLimitIconMapper.getInstance().enabled)
                                    && llLight.getVisibility() == View.GONE
                                    && isLvbo != 1)) {
                        // 高度
                        height = ScreenUtil.dpToPx(101f);
                    }else{
                        // The 173 dp height is used whenever none of the four short cases matches.
                        // For example, a VIP user with lanes enabled and both the lane row and the
                        // light row visible gets 173 dp; at 3 px per dp and scale 0.8 that is
                        // round(519 × 0.8) = 415 px. With lanes, lvbo and speed-limit icons all
                        // off, the short 101 dp is used.
                        height = ScreenUtil.dpToPx(173f);
                    }
                } else {
                    // Every other tag keeps its captured height. The rl_nav_bar height ignores its
                    // baseline and is rebuilt from dp constants, but it still needs a positive
                    // baseline height to be set at all.
                    height = baseSize.height;
                }
                lp.height = Math.round(height * targetScale);
            }
            // This runs whether or not the base height is positive. The rl_root radius uses the
            // same four cases as the rl_nav_bar height, except that the last also requires the
            // lane row not to be VISIBLE, so that case reduces to speed limits enabled with the
            // lane row hidden. Short layouts get 150 dp and the rest 15 dp, both multiplied by the
            // scale. Only a GradientDrawable background is changed.
            if (tagStr.equals("rl_root")){
                Drawable background = viewGroup.getBackground();
                if (background instanceof GradientDrawable) {
                    // 修改圆角半径
                    GradientDrawable bgDrawable = (GradientDrawable) background;
                    int isLane = 0;
                    int showLane = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lane();
                    if (VipManager.getInstance().isVip()) {
                        isLane = showLane;
                    }
                    int isLvbo = UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lvbo();
                    View llLane = null;
                    View llLight = null;
                    View rlLvbo = null;
                    if (NavWindow.getInstance().getNavBarView() != null) {
                        llLane = NavWindow.getInstance().getNavBarView().getLaneLL();
                        llLight = NavWindow.getInstance().getNavBarView().getLightLL();
                        rlLvbo = NavWindow.getInstance().getNavBarView().getLvboRL();
                    }
                    // 根据页面状态确定圆角半径
                    if ((isLane != 1 && isLvbo != 1 && !SpeedLimitIconMapper.getInstance().enabled)
                            || (llLane != null && !isSkipLaneLog && llLane.getVisibility() == View.GONE
                                    && rlLvbo != null && rlLvbo.getVisibility() == View.GONE
                                    && !SpeedLimitIconMapper.getInstance().enabled)
                            || (isSkipLaneLog && SpeedLimitIconMapper.getInstance().enabled && isLane != 1 && isLvbo != 1)
                            || (!isSkipLaneLog && llLane != null
                                    && (llLane.getVisibility() == View.VISIBLE || SpeedLimitIconMapper.getInstance().enabled)
                                    && llLight.getVisibility() == View.GONE
                                    && isLvbo != 1
                                    && llLane.getVisibility() != View.VISIBLE)) {
                        bgDrawable.setCornerRadius(ScreenUtil.dpToPx(150f) * targetScale);
                    }else{
                        bgDrawable.setCornerRadius(ScreenUtil.dpToPx(15f) * targetScale);
                    }
                }
            }
            // rl_nav_bar 的宽度：横屏按内容预留宽度计算，竖屏按固定宽度缩放
            if (baseSize.width > 0 && tagStr.equals("rl_nav_bar")) {
                // The rl_nav_bar width depends on isSkipLaneLog. When it is false, expandMode 1
                // lets content decide through WRAP_CONTENT; otherwise the width is the reserved
                // width scaled, so a 1200 px reservation at 0.8 gives 960 px. When it is true, the
                // width is 490 dp with lvbo shown or 420 dp without, times the scale.
                UserSettingsData.FloatWin floatWin = UserSettingsManager.getInstance().getSettings().getFloat_win();
                if (!isSkipLaneLog) {
                    if (floatWin.getExpandMode() == 1) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }else{
                        //横屏
                        int targetWidth = computeNavBarReservedWidth("scale");
                        // computeNavBarReservedWidth returns 0 and hides the window when there is
                        // no current crossing, which makes this width 0.
                        lp.width = Math.round(targetWidth * targetScale);
                    }

                } else {
                    //竖屏
                    int fixed = (floatWin.getShow_lvbo() == 1) ? ScreenUtil.dpToPx(490f) : ScreenUtil.dpToPx(420f);
                    lp.width = Math.round(fixed * targetScale);
                }
            } else if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // 其它 group 的宽度保持为 WRAP_CONTENT，由系统根据内容决定大小
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Reached after the reset above, which has already set every group except rl_nav_bar
            // to WRAP_CONTENT. lane_ll gets a fixed 400 dp times the scale only when isSkipLaneLog
            // is true, truncated by the int cast rather than rounded, and keeps WRAP_CONTENT
            // otherwise. Its 8 dp corner radius scales in both cases.
            if (tagStr.equals("lane_ll")) {
                if (isSkipLaneLog){
                    lp.width = (int) (ScreenUtil.dpToPx(400f) * targetScale);
                }
                // 修改圆角半径
                Drawable background = viewGroup.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable bgDrawable = (GradientDrawable) background;
                    bgDrawable.setCornerRadius(ScreenUtil.dpToPx(8f) * targetScale);
                }
            }
            //更新rl_lvbo、rl_lvbo_speed和rl_only的宽度
            if (baseSize.width > 0) {
                // These three tags replace the WRAP_CONTENT reset with their captured width, so a
                // base of 300 px at 1.2 gives 360 px. A zero base width leaves them at
                // WRAP_CONTENT.
                if (tagStr.equals("rl_lvbo")|| tagStr.equals("rl_lvbo_speed")|| tagStr.equals("rl_only")){
                    //宽度*缩放
                    lp.width = Math.round(baseSize.width * targetScale);
                }
            }

            // 缩放 margin
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                // Margins and padding are always computed from the baseline, so repeated calls
                // with different scales do not compound; each call starts again from the captured
                // values.
                ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                marginLp.leftMargin = Math.round(baseSize.marginLeft * targetScale);
                marginLp.topMargin = Math.round(baseSize.marginTop * targetScale);
                marginLp.rightMargin = Math.round(baseSize.marginRight * targetScale);
                marginLp.bottomMargin = Math.round(baseSize.marginBottom * targetScale);
            }

            viewGroup.setLayoutParams(lp);
        }
        // 缩放 padding
        viewGroup.setPadding(
                Math.round(baseSize.paddingLeft * targetScale),
                Math.round(baseSize.paddingTop * targetScale),
                Math.round(baseSize.paddingRight * targetScale),
                Math.round(baseSize.paddingBottom * targetScale)
        );
    }

    /**
     * 递归应用缩放到 View 树
     *
     * <p>遍历 View 树，根据每个 View 的 tag 从缓存中获取基础大小，然后应用缩放。</p>
     *
     * @param parentView 父容器 View
     * @param targetScale 目标缩放比例
     */
    public static void applyScaleToTree(ViewGroup parentView, float targetScale, boolean isSkipLaneLog) {
        // Only descendants are scaled, not parentView itself; applyTaggedViewSize covers a tagged
        // root. An empty cache stops the whole walk, so loadScaleData or calibrateScale must fill
        // viewSizeCache first.
        if (parentView == null) {
            return;
        }
        if (viewSizeCache.isEmpty()) {
            AppLog.logWarn("ViewScaleUtil", "缓存为空，无法应用缩放");
            return;
        }

        // 递归遍历 View 树
        applyScaleRecursive(parentView, targetScale, isSkipLaneLog);
    }

    /**
     * 递归应用缩放
     * 
     * <p>递归遍历 View 树，对每个有 tag 的 View 应用缩放。</p>
     * 
     * @param view 当前 View
     * @param targetScale 目标缩放比例
     */
    public static void applyScaleRecursive(ViewGroup view, float targetScale, boolean isSkipLaneLog) {
        if (view == null) {
            return;
        }

        // 遍历所有子 View
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            Object tag = child.getTag();

            // 如果当前 View 有 tag 且缓存中存在，应用缩放
            if (tag != null && tag instanceof String) {
                String tagStr = (String) tag;
                ViewSizeInfo baseSize = viewSizeCache.get(tagStr);
                if (baseSize != null) {
                    // The isTextView flag must agree with the runtime type. A TextView is tested
                    // before an ImageView, and any mismatch, such as a ViewGroup whose entry has
                    // isTextView set, falls through to applyViewSize, which scales only height.
                    // Untagged views and tags with no entry are skipped, but their children are
                    // still visited.
                    if (child instanceof TextView&&baseSize.isTextView) {
                        applyTextSize((TextView) child, baseSize, targetScale);
                    } else if (child instanceof ImageView&&!baseSize.isTextView) {
                        applyImageSize((ImageView) child, baseSize, targetScale,isSkipLaneLog);
                    } else if (child instanceof ViewGroup&&!baseSize.isTextView) {
                        // child 是 ViewGroup（不包括 TextView/ImageView），调用 applyGroupSize
                        applyGroupSize((ViewGroup) child, baseSize, targetScale, tagStr, isSkipLaneLog);
                    }else{
                        // child 是普通 View，调用 applyViewSize
                        applyViewSize(child, baseSize, targetScale);
                    }
                }
            }

            // 递归处理子 View
            if (child instanceof ViewGroup) {
                // Recursion happens after the child itself is scaled and for every ViewGroup,
                // tagged or not, so tagged views are reached at any depth.
                applyScaleRecursive((ViewGroup) child, targetScale, isSkipLaneLog);
            }
        }
    }

    /**
     * 缓存 View 大小
     * 
     * <p>遍历 nav_bar 下所有 View，收集它们的宽高信息作为基础大小。</p>
     * 
     * @param parentView 父容器 View
     * @return View 大小缓存字典（key 为 view tag 或标识）
     */
    public static Map<String, ViewSizeInfo> captureViewSizes(ViewGroup parentView) {
        // Reads whatever sizes the views report now; before the first layout pass getWidth and
        // getHeight return 0, which is why createNavBarViewForMeasure waits for a global layout
        // before calibrating. parentView itself is not recorded, only its descendants. A null
        // parent yields an empty map, which saveBaseline refuses to store.
        Map<String, ViewSizeInfo> cache = new HashMap<>();

        if (parentView == null) {
            AppLog.logWarn("ViewScaleUtil", "parentView 为 null，无法缓存");
            return cache;
        }

        // 递归遍历所有子 View
        captureViewSizesRecursive(parentView, cache);

        AppLog.logDebug("ViewScaleUtil", "缓存完成，共缓存 " + cache.size() + " 个 View 的大小信息");
        return cache;
    }

    /**
     * 递归缓存 View 大小
     * 
     * @param view 当前 View
     * @param cache 缓存字典
     */
    public static void captureViewSizesRecursive(ViewGroup view, Map<String, ViewSizeInfo> cache) {
        if (view == null) {
            return;
        }

        // 遍历所有子 View
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            Object tag = child.getTag();

            // 只缓存有 tag 的 View
            if (tag != null && tag instanceof String) {
                // If two views share a tag, the one visited later in depth-first order replaces
                // the earlier entry.
                String key = (String) tag;
                ViewSizeInfo sizeInfo;
                // 先判断是不是 TextView（如 ImageView 继承自 View，不是 TextView）
                if (child instanceof TextView) {
                    sizeInfo = new ViewSizeInfo(key,true);
                    TextView textView = (TextView) child;
                    sizeInfo.textSize = textView.getTextSize();
                    sizeInfo.paddingLeft = textView.getPaddingLeft();
                    sizeInfo.paddingTop = textView.getPaddingTop();
                    sizeInfo.paddingRight = textView.getPaddingRight();
                    sizeInfo.paddingBottom = textView.getPaddingBottom();

                    ViewGroup.LayoutParams lp = textView.getLayoutParams();

                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                        sizeInfo.marginLeft = marginLp.leftMargin;
                        sizeInfo.marginTop = marginLp.topMargin;
                        sizeInfo.marginRight = marginLp.rightMargin;
                        sizeInfo.marginBottom = marginLp.bottomMargin;
                    }
                    cache.put(key, sizeInfo);

                } else if (child instanceof ImageView) {
                    sizeInfo = new ViewSizeInfo(key,false);
                    ImageView imageView = (ImageView) child;
                    // 获取 View 的宽高
                    sizeInfo.width = imageView.getWidth();
                    sizeInfo.height = imageView.getHeight();
                    // 获取 padding
                    sizeInfo.paddingLeft = imageView.getPaddingLeft();
                    sizeInfo.paddingTop = imageView.getPaddingTop();
                    sizeInfo.paddingRight = imageView.getPaddingRight();
                    sizeInfo.paddingBottom = imageView.getPaddingBottom();
                    // 获取 margin（需要从 LayoutParams 获取）
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();

                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                        sizeInfo.marginLeft = marginLp.leftMargin;
                        sizeInfo.marginTop = marginLp.topMargin;
                        sizeInfo.marginRight = marginLp.rightMargin;
                        sizeInfo.marginBottom = marginLp.bottomMargin;
                    }
                    cache.put(key, sizeInfo);

                } else if (child instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) child;
                    sizeInfo = new ViewSizeInfo(key,false);
                    // 获取 View 的宽高
                    sizeInfo.width = viewGroup.getWidth();
                    sizeInfo.height = viewGroup.getHeight();

                    // 获取 padding
                    sizeInfo.paddingLeft = viewGroup.getPaddingLeft();
                    sizeInfo.paddingTop = viewGroup.getPaddingTop();
                    sizeInfo.paddingRight = viewGroup.getPaddingRight();
                    sizeInfo.paddingBottom = viewGroup.getPaddingBottom();
                    // 获取 margin
                    ViewGroup.LayoutParams lp = viewGroup.getLayoutParams();

                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                    sizeInfo.marginLeft = marginLp.leftMargin;
                    sizeInfo.marginTop = marginLp.topMargin;
                    sizeInfo.marginRight = marginLp.rightMargin;
                    sizeInfo.marginBottom = marginLp.bottomMargin;
                }
                    cache.put(key, sizeInfo);
                } else {
                    // 普通 View 不需要 padding
                    sizeInfo = new ViewSizeInfo(key,false);
                    // 缓存当前 View 的大小信息
                    sizeInfo.width = child.getWidth();
                    sizeInfo.height = child.getHeight();
                    cache.put(key,sizeInfo);
                }
            }

            // 递归处理子 View
            if (child instanceof ViewGroup) {
                // Descends into every ViewGroup, tagged or not, in the same order that
                // applyScaleRecursive walks the tree.
                captureViewSizesRecursive((ViewGroup) child, cache);
            }
        }
    }

    /**
     * 校准并计算缩放范围
     *
     * <p>缓存 rootView 下所有 View 的大小作为基准值，计算横屏 / 竖屏缩放范围，
     * 将范围、初始缩放比例（min(1.0f, maxScale)）和基准值写入 SP 与内存，并回调当前方向的缩放范围。</p>
     */
    public static void calibrateScale(ViewGroup rootView,Context context,ScaleCallback scaleCallback) {
        // Both failure exits call onFailure before any state changes. Past them the method always
        // ends in onSuccess, even when neither range could be computed.
        if (rootView == null) {
            AppLog.logWarn("ViewScaleUtil", "parentView 为 null，无法缓存");
            if (scaleCallback != null){
                scaleCallback.onFailure();
            }
            return;
        }
        if (context == null) {
            AppLog.logWarn("ViewScaleUtil", "Context 为 null，无法计算缩放范围");
            if (scaleCallback != null){
                scaleCallback.onFailure();
            }
            return;
        }
        // 缓存所有 View 大小
        Map<String, ViewSizeInfo> cache = ViewScaleUtil.captureViewSizes(rootView);
        // 2. 获取默认导航条宽度
        int defaultNavBarWidth = getDefaultNavBarWidth(cache, rootView);
        // 3. 计算横屏 / 竖屏缩放范围并保存
        ViewScaleUtil.ScaleRange horizontalRange = computeScaleRange(context, defaultNavBarWidth, false);
        // Both orientations are computed from the same screen metrics, so one calibration fills
        // both trios. A null range, from a width of -1 or a missing WindowManager, skips its
        // saveScaleRange call and leaves that orientation's min and max as they were.
        ViewScaleUtil.ScaleRange verticalRange = computeScaleRange(context, defaultNavBarWidth, true);
        
        if (horizontalRange != null){
            saveScaleRange(false, horizontalRange.minScale, horizontalRange.maxScale);
        }
        if (verticalRange != null){
            saveScaleRange(true, verticalRange.minScale, verticalRange.maxScale);
        }
        // 初始值取 1.0 与最大缩放比例中的较小者
        float initialScale = 1.0f;
        // The starting scale is 1.0 capped by the max: a max of 0.65 gives 0.65 and a max of 1.5
        // gives 1.0. If a max was never set it is still -1, and min(1.0, -1) stores -1, which
        // getCurrentScale later reads as 1.0.
        verticalScale = Math.min(initialScale, verticalMaxScale);
        horizontalScale = Math.min(initialScale, horizontalMaxScale);
        // 4. 保存所有数据，重新定义SP缩放数据
        SpHelper.putFloat("view_scale", "scale_vertical", verticalScale);
        // Current scales go straight to SP here instead of through saveScale, so calibration sends
        // no settings upload. The baseline is then written to SP and copied into memory from the
        // same fresh map.
        SpHelper.putFloat("view_scale", "scale_horizontal", horizontalScale);
        //重新定义SP基准值数据
        ViewScaleUtil.saveBaseline(cache);
        //重新定义基准值
        ViewScaleUtil.replaceViewSizeCache(cache);

        AppLog.logDebug("ViewScaleUtil", "缓存完成，共缓存 " + cache.size() + " 个 View 的大小信息");
        AppLog.logDebug("ViewScaleUtil", "横屏缩放范围: [" + (horizontalRange != null ? horizontalRange.minScale + ", " + horizontalRange.maxScale : "null") + "]");
        AppLog.logDebug("ViewScaleUtil", "竖屏缩放范围: [" + (verticalRange != null ? verticalRange.minScale + ", " + verticalRange.maxScale : "null") + "]");
        //成功回调
        if (scaleCallback != null) {
            // The returned range is chosen by the orientation at callback time and can be null if
            // that orientation's range was not computed, so a caller can get a valid cache with a
            // null range.
            ScaleRange scaleRange = horizontalRange;
            if (DeviceInfo.isPortrait()) {
                scaleRange = verticalRange;
            }
            scaleCallback.onSuccess(cache, defaultNavBarWidth, scaleRange);
        }
    }

    /**
     * 计算指定方向（竖屏/横屏）的缩放范围（不写 SP）
     */
    public static ViewScaleUtil.ScaleRange computeScaleRange(Context context, int defaultNavBarWidth, boolean isVertical) {
        // Returns null for a width that is not positive, which covers the -1 from
        // getDefaultNavBarWidth, and when there is no context or WindowManager. Nothing is stored
        // in any of these cases.
        if (defaultNavBarWidth <= 0) {
            AppLog.logWarn("ViewScaleUtil", "基准导航条宽度无效，无法计算缩放范围");
            return null;
        }

        if (context == null) {
            AppLog.logWarn("ViewScaleUtil", "Context 为 null，无法获取屏幕尺寸");
            return null;
        }

        // 获取屏幕宽度
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            AppLog.logWarn("ViewScaleUtil", "无法获取 WindowManager");
            return null;
        }

        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Screen pixels are read without regard to the current rotation; the requested orientation
        // picks the short or long side instead, so both ranges can be computed in either rotation.
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // 方向宽度：竖屏取短边，横屏取长边
        int sideLength = isVertical ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
        // 允许的最大宽度：方向宽度减去预留边距（竖屏 100dp，横屏 200dp）
        float maxAllowedWidth = sideLength - ScreenUtil.dpToPx(isVertical ? 100f : 200f);
        AppLog.logDebug("ViewScaleUtil", (isVertical ? "竖屏" : "横屏") + " 屏幕尺寸: " + screenWidth + "x" + screenHeight
                + ", 方向宽度: " + sideLength + ", 允许最大宽度: " + maxAllowedWidth);

        // 最小缩放固定为 0.3
        float minScale = 0.3f;

        float maxScale;
        // Example at 3 px per dp on a 1080×2400 screen with a 1200 px bar: portrait allows 1080 −
        // 300 = 780, and since 1200 > 780 the max is 0.65. Landscape allows 2400 − 600 = 1800,
        // giving 1.5, which is under the 2.0 cap. The cap is applied only in the large-screen
        // branch, and in the small-screen branch the max is always below 1.0.
        if (defaultNavBarWidth > maxAllowedWidth) {
            // 屏幕较小，导航条宽度超过允许宽度
            maxScale = maxAllowedWidth / (float) defaultNavBarWidth;
            AppLog.logDebug("ViewScaleUtil", "情况1 屏幕小：defaultWidth > maxAllowedWidth，计算缩放范围: [" + minScale + ", " + maxScale + "]");
        } else {
            // 屏幕较大，导航条宽度在允许宽度内，最大缩放不超过 2.0
            float maxPossibleScale = maxAllowedWidth / (float) defaultNavBarWidth;
            maxScale = Math.min(maxPossibleScale, 2.0f);
            AppLog.logDebug("ViewScaleUtil", "情况2 屏幕大：defaultWidth <= maxAllowedWidth，计算缩放范围: [" + minScale + ", " + maxScale + "]");
        }

        return new ScaleRange(minScale, maxScale);
    }
    /**
     * 缩放回调
     */
    public interface ScaleCallback {
        /**
         * onSuccess receives the baseline map, the base bar width in px (-1 when unknown) and the
         * current orientation's range, which may be null after calibration. On the memory path the
         * map is the live viewSizeCache itself.
         */
        void onSuccess(Map<String, ViewSizeInfo> cache, int navBarWidth, ScaleRange range);
        void onFailure();
    }
    /**
     * 获取默认导航条宽度
     *
     * <p>从缓存中获取 ll_nav_bar 的宽度，如果没有则使用 rootView 的宽度。</p>
     *
     * @param rootView 根视图
     * @return 默认导航条宽度（像素）
     */
    public static int getDefaultNavBarWidth(Map<String, ViewSizeInfo> cache, ViewGroup rootView) {
        // 优先从缓存中获取 ll_nav_bar 的宽度
        ViewSizeInfo navBarInfo = cache.get("ll_nav_bar");
        // cache must not be null. The ll_nav_bar entry wins, and rootView's width is only a
        // fallback. refreshScaleRangeIfOutdated passes null, so it gets either the cached width or
        // -1.
        if (navBarInfo != null && navBarInfo.width > 0) {
            AppLog.logDebug("ViewScaleUtil", "基准导航条宽度（从缓存获取）: " + navBarInfo.width);
            return navBarInfo.width;
        }

        // 如果缓存中没有，使用 rootView 的宽度
        if (rootView != null && rootView.getWidth() > 0) {
            int width = rootView.getWidth();
            AppLog.logWarn("ViewScaleUtil", "缓存中未找到导航条宽度，使用整个父 View 宽度: " + width);
            return width;
        }

        AppLog.logWarn("ViewScaleUtil", "无法获取导航条宽度");
        return -1;
    }
    /**
     * 缩放范围
     */
    public static class ScaleRange {
        /**
         * A plain mutable holder. computeScaleRange always sets min to 0.3, while ranges read from
         * SP carry whatever was stored.
         */
        public float minScale;
        public float maxScale;

        public ScaleRange(float minScale, float maxScale) {
            this.minScale = minScale;
            this.maxScale = maxScale;
        }
    }
    /**
     * 计算横屏下 rl_nav_bar 的预留宽度（左侧文本区、车道图标、限速图标、绿波等）
     * @param type 未使用
     * @return 宽度（像素）
     */
    public static int computeNavBarReservedWidth(String type) {

        // Without a current crossing there is nothing to size, so the floating window is hidden
        // and 0 is returned, which makes the rl_nav_bar width 0 in applyGroupSize.
        if (LaneIconHelper.getInstance().currentCross == null) {
            NavWindow.hideWindow();
            return 0;
        }
        // 是否显示距离、是否允许车道
        UserSettingsData settingsData = UserSettingsManager.getInstance().getSettings();
        boolean isAllowDistance = settingsData.getFloat_win().getShow_distance() == 1;
        boolean isAllowLane = settingsData.getFloat_win().getShow_lane() == 1;
        // 1. 测量元素宽度（使用当前路口数据）
        int styleSizeLength = LaneIconHelper.getInstance().currentCross.phases == null ? 0 : LaneIconHelper.getInstance().currentCross.phases.length;
        // styleSizeLength is the phase count, 0 when phases is null. Together with the measured
        // textLength it selects the text-area width in getReservedWidth.
        int textLength = NavWindow.getInstance().measureTextLength(LaneIconHelper.getInstance().currentCross);
        // 获取限速图标数量
        int limitIconCount = SpeedLimitIconMapper.getInstance().buildIcons(LaneIconHelper.getInstance().currentCross).size();

        // 2. 车道宽度（开启车道且有真实车道数据；超过 9 个车道时每个车道宽度缩小）
        int laneRealSize = 0;
        if (isAllowLane) {
            // 取真实车道数量（可能为 0）
            int laneNum = CrossTliHelper.getGuideLanes(LaneIconHelper.getInstance().currentCross).length;
            // Each lane takes 43.5 dp, or 0.7 × 43.5 = 30.45 dp above nine lanes (the same factor
            // applyImageSize uses), plus 50 dp once. For example, 4 lanes give about 224 dp, 12
            // lanes give about 415.4 dp, and zero lanes give 0.
            laneRealSize = laneNum > 0
                    ? ScreenUtil.dpToPx(laneNum > 9 ? 30.449999f : 43.5f)
                    * laneNum + ScreenUtil.dpToPx(50f)
                    : 0;
        }

        boolean electronicEyeBroadcast = UserSettingsManager.getInstance().getSettings().getVoice().getElectronic_eye_broadcast() == 1;
        boolean safetyReminder = UserSettingsManager.getInstance().getSettings().getVoice().getSafety_reminder() == 1;
        //是否显示限速图标
        if (limitIconCount > 0 && (electronicEyeBroadcast || safetyReminder)) {
            // Speed-limit icons count only when at least one exists and electronic-eye broadcast
            // or safety reminder is on. The tag view's visibility is switched here, so calling
            // this width calculation also changes the live bar.
            if (NavWindow.getInstance().getNavBarView() != null) {
                if(laneRealSize==0){
                    // 车道宽度为0时，隐藏tipView
                    NavWindow.getInstance().getNavBarView().setLimitTagVisibility(View.GONE);
                }else{
                    NavWindow.getInstance().getNavBarView().setLimitTagVisibility(View.VISIBLE);
                }
            }
            // 图标宽度 54dp，相邻图标重叠 8dp，再加 10dp 间距
            laneRealSize += ScreenUtil.dpToPx(54f) * limitIconCount - ScreenUtil.dpToPx(8f) * (limitIconCount - 1) + ScreenUtil.dpToPx(10f);
        }

        // Icons add 54 dp each, minus 8 dp for each overlap, plus 10 dp, so three icons add 162 −
        // 16 + 10 = 156 dp to the lane width.
        int reservedWidth = getReservedWidth(isAllowDistance, styleSizeLength, textLength);
        // The lane-and-icon width replaces the text width only if it is larger and lanes are
        // allowed or speed limits are enabled. For example, distance shown with two phases and
        // long text gives 450 dp; 12 lanes give 415.4 dp, so 450 dp stays, and lvbo on adds 70 dp
        // for 520 dp before applyGroupSize multiplies by the scale.
        if (isAllowLane || SpeedLimitIconMapper.getInstance().enabled) {
            reservedWidth = Math.max(reservedWidth, laneRealSize);
        }
        // 显示绿波或限速时额外预留 70dp
        return (UserSettingsManager.getInstance().getSettings().getFloat_win().getShow_lvbo() == 1 || SpeedLimitIconMapper.getInstance().enabled)
                ? reservedWidth + ScreenUtil.dpToPx(70f) : reservedWidth;
    }

    /**
     * 根据是否显示距离、相位数量和文本长度计算左侧预留宽度（像素）
     */
    public static int getReservedWidth(boolean isShowDistance, int styleSizeLength, int textLength) {
        // Without distance, one phase gives 150 dp, two phases give 320 dp and any other count
        // gives 0. With distance, one phase gives 320 dp, two phases give 450 dp when textLength
        // is over 3 and 290 dp otherwise, and any other count gives 0. Zero phases therefore
        // reserve nothing.
        float widthDp;
        if (!isShowDistance) {
            if (styleSizeLength != 1) {
                if (styleSizeLength == 2) {
                    return ScreenUtil.dpToPx(320f);
                }
                return 0;
            }
            widthDp = 150f;
        } else {
            if (styleSizeLength == 1) {
                return ScreenUtil.dpToPx(320f);
            }
            if (styleSizeLength != 2) {
                return 0;
            }
            widthDp = textLength > 3 ? 450f : 290f;
        }
        return ScreenUtil.dpToPx(widthDp);
    }

    /**
     * 创建隐藏的 NavBarView 并添加到根布局，布局完成后测量并校准缩放数据。
     */
    public static void createNavBarViewForMeasure(Activity activity,
                                                  ScaleCallback scaleCallback) {
        // Each failure before the view is attached calls onFailure right away. After attaching,
        // the result comes from NavBarLayoutListener, so the callback arrives later, on a layout
        // pass.
        if (activity == null) {
            AppLog.logWarn("ViewScaleUtil", "Activity 为 null，无法初始化测量 NavBarView");
            if (scaleCallback != null) {
                scaleCallback.onFailure();
            }
            return;
        }

        // 获取根布局（content root view）
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        if (rootView == null) {
            AppLog.logWarn("ViewScaleUtil", "无法从 Activity 获取根布局");
            if (scaleCallback != null) {
                scaleCallback.onFailure();
            }
            return;
        }

        // 创建 NavBarView 并设置为 INVISIBLE，添加到根布局
        NavBarView navBarView = new NavBarView(activity);
        // INVISIBLE rather than GONE: an invisible view still takes part in measure and layout, so
        // its children get real sizes, while GONE would leave every captured width and height at
        // 0.
        navBarView.setVisibility(View.INVISIBLE);
        rootView.addView(navBarView);

        // 显示默认 View
        navBarView.showDefaultViews();
        AppLog.logDebug("ViewScaleUtil", "NavBarView 已创建并显示所有子 View");

        // 使用 OnGlobalLayoutListener 确保布局完成后再计算
        navBarView.getViewTreeObserver().addOnGlobalLayoutListener(
                new NavBarLayoutListener(navBarView, activity, scaleCallback)
        );
    }

    /**
     * 测量用 NavBarView 的布局监听：布局完成后校准缩放数据，并移除 NavBarView。
     */
    static class NavBarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Holds the view, the Activity and the callback until calibration finishes; the listener
         * is removed from the observer on its first call.
         */
        private final NavBarView navBarView;
        private final Activity activity;
        private final ScaleCallback scaleCallback;

        NavBarLayoutListener(NavBarView navBarView, Activity activity, ScaleCallback scaleCallback) {
            this.navBarView = navBarView;
            this.activity = activity;
            this.scaleCallback = scaleCallback;
        }

        @Override
        public void onGlobalLayout() {
            // Removed first because global layout fires on every layout pass, including the one
            // caused by removing navBarView. Without this, calibration would run again and again.
            navBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Calibration goes ahead if either dimension is positive. If both are zero, one retry
            // runs after 100 ms; if the view is still zero-sized then, no callback is invoked and
            // the view stays attached.
            if (navBarView.getWidth() <= 0 && navBarView.getHeight() <= 0) {
                AppLog.logWarn("ViewScaleUtil", "NavBarView 布局未完成，宽高仍为 0，延迟重试");
                navBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 延迟后仍未完成布局则不再处理
                        if (navBarView.getWidth() > 0 || navBarView.getHeight() > 0) {
                            // The retry path does the same as the immediate path below: on success
                            // the view is detached and the cache-marker flag is set, and on
                            // failure the view is detached and the failure is passed on.
                            calibrateScale(navBarView, activity, new ScaleCallback() {
                                @Override
                                public void onSuccess(Map<String, ViewSizeInfo> cache, int navBarWidth, ScaleRange range) {
                                    if (navBarView.getParent() != null) {
                                        ((ViewGroup) navBarView.getParent()).removeView(navBarView);
                                        // The flag is written only when the view was still
                                        // attached. On its next run, loadScaleData wipes the
                                        // view_scale table unless this flag is present.
                                        SpHelper.putBoolean("view_scale", "key_view_has_new_cache_3.0.0.test.1", true);
                                    }
                                    if (scaleCallback != null) {
                                        scaleCallback.onSuccess(cache, navBarWidth, range);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    if (navBarView.getParent() != null) {
                                        ((ViewGroup) navBarView.getParent()).removeView(navBarView);
                                    }
                                    if (scaleCallback != null) {
                                        scaleCallback.onFailure();
                                    }
                                }
                            });
                        }
                    }
                }, 100L);
            } else {
                AppLog.logDebug("ViewScaleUtil", "NavBarView 布局完成，width=" + navBarView.getWidth() + ", height=" + navBarView.getHeight());
                // The Activity is passed as the Context, so the screen metrics come from the
                // Activity's WindowManager.
                calibrateScale(navBarView, activity, new ScaleCallback() {
                    @Override
                    public void onSuccess(Map<String, ViewSizeInfo> cache, int navBarWidth, ScaleRange range) {
                        if (navBarView.getParent() != null) {
                            ((ViewGroup) navBarView.getParent()).removeView(navBarView);
                            AppLog.logDebug("ViewScaleUtil", "NavBarView 已从根布局中移除");
                            SpHelper.putBoolean("view_scale", "key_view_has_new_cache_3.0.0.test.1", true);
                        }
                        if (scaleCallback != null) {
                            scaleCallback.onSuccess(cache, navBarWidth, range);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (navBarView.getParent() != null) {
                            ((ViewGroup) navBarView.getParent()).removeView(navBarView);
                        }
                        if (scaleCallback != null) {
                            scaleCallback.onFailure();
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载缩放数据（从内存、SP 或现场生成）
     * 
     * <p>流程：</p>
     * <ol>
     *   <li>如果缓存版本标记不存在，清空内存缓存和 SP 数据</li>
     *   <li>如果 viewSizeCache 已存在且缩放数据有效，使用当前值（不重复从 SP 加载）</li>
     *   <li>否则尝试从 SP 读取缓存数据和缩放范围，有效时加载到内存</li>
     *   <li>如果数据为空，创建临时 NavBarView 现场生成数据，用完后移除</li>
     * </ol>
     * 
     * @param context 上下文（现场生成数据时必须是 Activity）
     * @param callback 加载完成回调（可为 null）
     */
    public static void loadScaleData(Context context,ScaleCallback callback) {
        // Tries memory, then SP, then live measurement, and delivers at most one callback; the
        // live path reports later, asynchronously.
        if (context == null) {
            AppLog.logWarn("ViewScaleUtil", "Context 为 null，无法加载缩放数据");
            if (callback!=null){
                callback.onFailure();
            }
            return;
        }
        // Without the marker flag, every stored baseline, range and scale is discarded from both
        // memory and SP, which forces live measurement. The flag is kept in the same table and is
        // set again after a successful measurement.
        boolean hasCachedTestNewData = SpHelper.getBoolean("view_scale", "key_view_has_new_cache_3.0.0.test.1", false);
        if (!hasCachedTestNewData) {
            viewSizeCache.clear();
            SpHelper.clearTable("view_scale");
        }
        // 先检查 viewSizeCache 是否已经包含数据（即使 map 不为空也要验证数据有效性）
        boolean isPortrait = DeviceInfo.isPortrait();
        // The memory path needs a non-empty cache plus a positive min and max and a non-negative
        // current scale, for the current orientation only; the other orientation may still be -1.
        boolean hasValidData = !viewSizeCache.isEmpty();
        boolean hasBasicValidData = false;
        if (isPortrait) {
            hasBasicValidData = hasValidData 
                    && verticalMinScale > 0 
                    && verticalMaxScale > 0 
                    && verticalScale >= 0;
        }else{
            hasBasicValidData = hasValidData 
                    && horizontalMinScale > 0 
                    && horizontalMaxScale > 0 
                    && horizontalScale >= 0;
        }
        

        // 如果基本数据有效，使用当前值
        if (hasBasicValidData) {
            // 直接从当前字段获取值
            float minScale = isPortrait ? verticalMinScale : horizontalMinScale;
            float maxScale = isPortrait ? verticalMaxScale : horizontalMaxScale;
            float curScale = isPortrait ? verticalScale : horizontalScale;
            Map<String, ViewSizeInfo> currentCache = viewSizeCache;
            AppLog.logDebug("ViewScaleUtil", 
                "从内存加载缩放数据 (" + (isPortrait ? "竖屏" : "横屏") + ")：基准值缓存=" + currentCache.size() + 
                ", minScale=" + minScale + ", maxScale=" + maxScale + ", curScale=" + curScale);
            
            // 成功回调，defaultNavBarWidth 从缓存的 ll_nav_bar 获取
            if (callback != null) {
                // 取不到有效宽度时为 -1
                ViewSizeInfo navBarInfo = currentCache.get("ll_nav_bar");
                int defaultNavBarWidth = -1;
                if (navBarInfo != null && navBarInfo.width > 0) {
                    defaultNavBarWidth = navBarInfo.width;
                }
                // The range is rebuilt from the fields, and currentCache is the live static map,
                // so the callback must not treat it as a private copy.
                ScaleRange range = new ScaleRange(minScale, maxScale);
                callback.onSuccess(currentCache, defaultNavBarWidth, range);
            }
            return;
        }
        
        // map 为空，从 SP 加载
        AppLog.logDebug("ViewScaleUtil", "内存缓存为空，从 SP 加载缩放数据");
        // readScaleRange and readScale write the memory fields as they read, even if the data is
        // then judged invalid. After a failed SP load the fields can therefore hold SP values
        // while the cache is still empty.
        Map<String, ViewSizeInfo> baseMap = readBaselineCache();
        ScaleRange scaleRange = readScaleRange(context);
        float curScale = readScale(context);
        
        // 检查 SP 中的数据是否有效（map 不为空、缩放范围有效、当前比例有效、包含 ll_nav_bar）
        boolean hasValidDataFromSp = !baseMap.isEmpty() 
                                      && scaleRange != null 
                                      && curScale >= 0;
        
        // 检查缓存中是否包含 ll_nav_bar
        ViewSizeInfo navBarInfo = baseMap.get("ll_nav_bar");
        // SP data is accepted only with a positive ll_nav_bar width, unlike the memory path, which
        // accepts a cache without it and reports -1.
        hasValidDataFromSp = hasValidDataFromSp && navBarInfo != null && navBarInfo.width > 0;
        
        if (hasValidDataFromSp) {
            AppLog.logDebug("ViewScaleUtil", 
                "从 SP 加载缩放数据成功 (" + (isPortrait ? "竖屏" : "横屏") + ")：基准值缓存=" + baseMap.size() + 
                ", minScale=" + scaleRange.minScale + ", maxScale=" + scaleRange.maxScale + 
                ", curScale=" + curScale + ", defaultNavBarWidth=" + navBarInfo.width);

            // 保存到 viewSizeCache
            replaceViewSizeCache(baseMap);
            
            // 将从 SP 加载的缩放信息应用到当前运行状态（直接写入内存 float，不再次落盘）
            float loadedMinScale = scaleRange.minScale;
            float loadedMaxScale = scaleRange.maxScale;
            float loadedCurScale = curScale;
            // Repeats the field writes that readScaleRange and readScale already made, through the
            // memory-only setters, so nothing is written back to SP.
            if (isPortrait) {
                setVerticalScaleRange(loadedMinScale, loadedMaxScale);
                setVerticalScale(loadedCurScale);
            } else {
                setHorizontalScaleRange(loadedMinScale, loadedMaxScale);
                setHorizontalScale(loadedCurScale);
            }
            //成功回调
            if (callback != null) {
                callback.onSuccess(baseMap, navBarInfo.width, scaleRange);
            }
            return;
        }
        
        // 数据为空，需要现场生成
        AppLog.logDebug("ViewScaleUtil", "SP 中缩放数据为空，需要现场生成");
        // Live measurement needs an Activity to add the hidden view to android.R.id.content, so
        // any other Context fails here.
        if (context instanceof Activity){
            createNavBarViewForMeasure((Activity) context,callback);
        }else{
            AppLog.logWarn("ViewScaleUtil", "Context 不是 Activity，无法现场生成缩放数据");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * 从 SP 读取基准值缓存
     * 
     * <p>读取保存的 View 大小信息。</p>
     * 
     * @return View 大小信息映射，如果不存在或解析失败则返回空 Map
     */
    public static Map<String, ViewSizeInfo> readBaselineCache() {
        // A missing value, a parse error or an empty result each return a new empty map, never
        // null, so loadScaleData can call isEmpty directly.
        String json = SpHelper.getString("view_scale", "view_size_cache_horizontal", "");
        if (json == null || json.isEmpty()) {
            AppLog.logDebug("ViewScaleUtil", "SP 中基准值为空");
            return new HashMap<>();
        }
        try {
            // 泛型类型需要使用 TypeToken 来处理
            Type type = new TypeToken<Map<String, ViewSizeInfo>>() {}.getType();
            Map<String, ViewSizeInfo> map = JsonUtil.fromJsonType(json, type);
            if (map != null && !map.isEmpty()) {
                AppLog.logDebug("ViewScaleUtil", "从 SP 读取基准值成功，共 " + map.size() + " 个 View");
                return map;
            } else {
                AppLog.logWarn("ViewScaleUtil", "SP 中基准值反序列化后为空");
                return new HashMap<>();
            }
        } catch (Exception e) {
            AppLog.logError("ViewScaleUtil", "从 SP 读取基准值失败: " + e.getMessage());
            return new HashMap<>();
        }

    }

    /**
     * 如果内存中的最小缩放值与代码常量（0.3）不一致，则重新计算缩放范围并写入 SP。
     *
     * <p>仅当最小缩放值不匹配时才重算。</p>
     *
     * @param context Context（用于获取屏幕尺寸）
     * @return 是否执行了"重新计算+落盘"
     */
    public static boolean refreshScaleRangeIfOutdated(Context context) {
        // Recomputes only when either stored min differs from 0.3 by more than 0.001: a stored 0.5
        // triggers it, while 0.3000005 does not. It uses the cached ll_nav_bar width with no view
        // fallback, so a cache without that entry returns false.
        if (context == null) {
            return false;
        }

        Map<String, ViewSizeInfo> map = getViewSizeCache();
        int defaultNavBarWidth = getDefaultNavBarWidth(map, null);

        if (defaultNavBarWidth <= 0) {
            AppLog.logWarn("ViewScaleUtil", "refreshScaleRangeIfOutdated: 基准值缓存为空，无法刷新缩放范围");
            return false;
        }

        float v = getVerticalMinScale();
        float h = getHorizontalMinScale();

        if (Math.abs(v - 0.3f) > 0.001f || Math.abs(h - 0.3f) > 0.001f) {
            AppLog.logDebug("ViewScaleUtil", "refreshScaleRangeIfOutdated: 缓存 minScale 与代码常量不一致，重新计算缩放范围");
            // A null range leaves that orientation as it was, yet the method still returns true
            // once the mismatch was found, even if neither range was computed.
            ScaleRange verticalRange = computeScaleRange(context, defaultNavBarWidth, true);
            ScaleRange horizontalRange = computeScaleRange(context, defaultNavBarWidth, false);

            if (verticalRange != null) {
                // setVerticalScaleRange followed by saveScaleRange writes the same fields twice,
                // and the second call also persists them. The current scale is not clamped to the
                // new range.
                setVerticalScaleRange(verticalRange.minScale, verticalRange.maxScale);
                saveScaleRange(true, verticalRange.minScale, verticalRange.maxScale);
            }
            if (horizontalRange != null) {
                setHorizontalScaleRange(horizontalRange.minScale, horizontalRange.maxScale);
                saveScaleRange(false, horizontalRange.minScale, horizontalRange.maxScale);
            }
            AppLog.logDebug("ViewScaleUtil", "refreshScaleRangeIfOutdated: 已更新缩放范围");
            return true;
        } else {
            return false;
        }
    }

    /**
     * 从 SP 读取缩放范围
     * 
     * <p>读取保存的缩放范围（minScale 和 maxScale）。</p>
     * 
     * @param context Context
     * @return 缩放范围，如果不存在则返回 null
     */
    public static ScaleRange readScaleRange(Context context) {
        // A stored negative value, including the -1 default, means missing. 0 is accepted here,
        // though the memory check in loadScaleData needs values above zero. Reading also loads the
        // fields for the current orientation.
        boolean isPortrait = DeviceInfo.isPortrait();
        float minScale;
        float maxScale;
        if (isPortrait) {
            minScale = SpHelper.getFloat("view_scale", "scale_min_vertical", -1f);
            maxScale = SpHelper.getFloat("view_scale", "scale_max_vertical", -1f);
        }else{
            minScale = SpHelper.getFloat("view_scale", "scale_min_horizontal", -1f);
            maxScale = SpHelper.getFloat("view_scale", "scale_max_horizontal", -1f);
        }

        if (minScale < 0 || maxScale < 0) {
            AppLog.logDebug("ViewScaleUtil", "SP 中未找到缩放范围 (" + (isPortrait ? "竖屏" : "横屏") + ")");
            return null;
        }

        // 将从 SP 读取到的缩放范围应用到当前运行状态（直接写内存 float，不再触发保存 SP）
        if (isPortrait) {
            verticalMinScale = minScale;
            verticalMaxScale = maxScale;
        } else {
            horizontalMinScale = minScale;
            horizontalMaxScale = maxScale;
        }

        AppLog.logDebug("ViewScaleUtil", "从 SP 读取缩放范围 (" + (isPortrait ? "竖屏" : "横屏") + "): [" + minScale + ", " + maxScale + "]");
        return new ScaleRange(minScale, maxScale);
    }

    /**
     * 从 SP 读取缩放比例
     * 
     * <p>读取保存的缩放比例，如果不存在则使用内存中的值；都没有时返回 -1。</p>
     * 
     * @param context Context
     * @return 缩放比例
     */
    public static float readScale(Context context) {
        // Checks SP first, then the in-memory value, then returns -1. When both are missing the
        // field is set to -1, so getCurrentScale falls back to 1.0.
        boolean isPortrait = DeviceInfo.isPortrait();
        // 优先从 SP 读取（确保数据是最新的）
        float spScale;
        if (isPortrait) {
            spScale = SpHelper.getFloat("view_scale", "scale_vertical", -1f);
        }else{
            spScale = SpHelper.getFloat("view_scale", "scale_horizontal", -1f);
        }
        
        // 如果 SP 中有值，使用 SP 的值并更新缓存
        if (spScale >= 0) {
            //更新缓存
            if (isPortrait) {
                verticalScale = spScale;
                AppLog.logDebug("ViewScaleUtil", "从 SP 读取竖屏缩放比例: " + spScale);
            }else{
                horizontalScale = spScale;
                AppLog.logDebug("ViewScaleUtil", "从 SP 读取横屏缩放比例: " + spScale);
            }
            return spScale;
        }
        
        // SP 中没有，使用内存中的值；内存中也没有时返回 SP 的默认值 -1
        float cachedScale;
        if (isPortrait) {
            cachedScale = verticalScale;
            if (cachedScale >= 0) {
                AppLog.logDebug("ViewScaleUtil", "SP 中未找到竖屏缩放比例，使用内存中的值: " + cachedScale);
                return cachedScale;
            }
            verticalScale = spScale;
            AppLog.logDebug("ViewScaleUtil", "SP 中未找到竖屏缩放比例");
        }else{
            cachedScale = horizontalScale;
            if (cachedScale >= 0) {
                AppLog.logDebug("ViewScaleUtil", "SP 中未找到横屏缩放比例，使用内存中的值: " + cachedScale);
                return cachedScale;
            }
            horizontalScale = spScale;
            AppLog.logDebug("ViewScaleUtil", "SP 中未找到横屏缩放比例");
        }
        return spScale;
    }

    /**
     * 获取当前缩放比例（统一接口，根据屏幕方向自动选择）
     * 
     * <p>根据当前屏幕方向返回对应的缩放比例：</p>
     * <ul>
     *   <li>横屏：返回横屏缩放比例</li>
     *   <li>竖屏：返回竖屏缩放比例</li>
     * </ul>
     * 
     * @param context Context
     * @return 当前缩放比例（如果未设置则返回 1.0f）
     */
    public static float getCurrentScale(Context context) {
        // Any negative value, including the -1 sentinel, becomes 1.0, so layouts show at their
        // captured size until a scale is set. A stored 0 is returned as 0.
        boolean isPortrait = DeviceInfo.isPortrait();
        if (isPortrait) {
            // 竖屏
            return verticalScale >= 0 ? verticalScale : 1.0f;
        } else {
            // 横屏
            return horizontalScale >= 0 ? horizontalScale : 1.0f;
        }
    }

    /**
     * 获取最小缩放比例（统一接口，根据屏幕方向自动选择）
     * 
     * <p>根据当前屏幕方向返回对应的最小缩放比例：</p>
     * <ul>
     *   <li>横屏：返回横屏最小缩放比例</li>
     *   <li>竖屏：返回竖屏最小缩放比例</li>
     * </ul>
     * 
     * @param context Context
     * @return 最小缩放比例
     */
    public static float getMinScale(Context context) {
        // There is no fallback here: returns -1 while the current orientation's range is unset,
        // unlike getCurrentScale.
        boolean isPortrait = DeviceInfo.isPortrait();
        if (isPortrait) {
            // 竖屏
            return verticalMinScale;
        } else {
            // 横屏
            return horizontalMinScale;
        }
    }

    /**
     * 获取最大缩放比例（统一接口，根据屏幕方向自动选择）
     * 
     * <p>根据当前屏幕方向返回对应的最大缩放比例：</p>
     * <ul>
     *   <li>横屏：返回横屏最大缩放比例</li>
     *   <li>竖屏：返回竖屏最大缩放比例</li>
     * </ul>
     * 
     * @param context Context
     * @return 最大缩放比例
     */
    public static float getMaxScale(Context context) {
        // Same as getMinScale: returns -1 while unset, so check before using it as a bound or
        // divisor.
        boolean isPortrait = DeviceInfo.isPortrait();
        if (isPortrait) {
            // 竖屏
            return verticalMaxScale;
        } else {
            // 横屏
            return horizontalMaxScale;
        }
    }
}
