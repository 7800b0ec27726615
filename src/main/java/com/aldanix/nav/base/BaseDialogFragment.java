/*
 * Base dialog fragment that sizes and styles its window and controls how it can be dismissed.
 * onCreate picks a full-screen style, onCreateView drops the title, onViewCreated applies the
 * cancelable setting, and onStart writes window attributes from overridable getters and hides
 * system bars. Except on channel "1008", system UI flags are set when shown and again when the
 * view is destroyed. Subclasses change size, dim, gravity or animation by overriding the getters,
 * since the apply methods are final.
 */
package com.aldanix.nav.base;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.mojoxing.light.R;

import app.util.AppLog;
import app.util.DeviceInfo;
import app.util.ThreadUtils;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Uses the runtime subclass's simple name, so log lines name the concrete dialog.
     */
    public final String logTag = getClass().getSimpleName();

    // 是否可点击空白取消
    public boolean cancelable = true;



    //已经销毁的标识
    public boolean destroyed = false;

    @Override
    // 在onCreate之后
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // destroyed is false from here until onDestroy sets it to true.
        destroyed = false;
        // This reapplies a flag that setCancelableFlag stored while getDialog() was still null.
        applyCancelableToDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //1008渠道不设置全屏样式
        if (!DeviceInfo.getChannel2().equals("1008")) {
            setStyle(STYLE_NORMAL, R.style.Dialog_Fullscreen);
        }
        AppLog.logInfo(logTag, this + " onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the dialog has been created, which applyWindowParams relies on.
        applyWindowParams();
        if (!DeviceInfo.getChannel2().equals("1008")) { //1008渠道不设置状态栏样式
            if (getDialog() != null && this.getActivity() != null) {
                // The six flags give a stable, sticky immersive layout with status and navigation
                // bars hidden; the same set is reused in the delayed task and in onDestroyView.
                getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                ThreadUtils.getMainHandler().postDelayed(new Runnable() { //延时100毫秒后再设置一次
                    @Override
                    public void run() {
                        // The delayed task runs 100 ms later, so it checks getActivity() again. Note that
                        // it sets the flags on the activity's window, while the immediate call uses
                        // the dialog's window.
                        if (getActivity() != null) {
                            if (getActivity().isFinishing()) { //当前activity是否在销毁 即判断当前activity是否不存在了
                                return; //直接return不执行任何事情
                            }
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                }, 100);
            }
        }

    }

    /**
     * 对话框宽度（px），默认为全屏宽度
     */
    public int getDialogWidth() {
        // MATCH_PARENT is -1, a special value rather than a pixel size; overrides should return
        // pixels.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * 对话框高度（px），默认为全屏高度
     */
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * 对话框背景变暗程度（默认为0.6）
     */
    public float getDimAmount() {
        // Copied into params.dimAmount, where 0 means no dimming and 1 means fully dark.
        return 0.6f;
    }

    /**
     * Dialog位置（默认居中）
     */
    public int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Dialog窗口动画（默认没有动画）
     */
    public int getAnimationStyle() {
        return 0;
    }

    /**
     * 应用窗口属性
     */
    public final void applyWindowParams() {
        // getDialog() must be non-null here. Only the window is null-checked.
        Window window = getDialog().getWindow();

        if (window != null) {
            window.setWindowAnimations(getAnimationStyle());
            // A transparent background and zero decor padding let the content fill the size set
            // below without the default dialog frame around it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = window.getDecorView();
            view.setPadding(0, 0, 0, 0);

            // The attributes are read, edited, then passed back to setAttributes; editing the
            // object alone does not update the window.
            WindowManager.LayoutParams params = window.getAttributes();
            int width = getDialogWidth();
            int height = getDialogHeight();
            //该方法要求参数必须为px
            params.width = width;
            params.height = height;
            params.dimAmount = getDimAmount();
            params.gravity = getGravity();
            window.setAttributes(params);
        }
    }

    /**
     * 设置可点击空白取消标志
     */
    public void setCancelableFlag(boolean flag) {
        // The flag is stored even when getDialog() is null, and onViewCreated applies it later.
        cancelable = flag;
        applyCancelableToDialog();
    }

    /**
     * 应用到Dialog
     */
    public final void applyCancelableToDialog() {
        // Does nothing before the dialog exists; onViewCreated calls this again once it does.
        // Outside touches and back presses both follow the same flag.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelable);
            getDialog().setCancelable(cancelable);
            //这里其实就是拦截返回键，一旦点击返回就不往下分发了，什么都不做，仅仅拦截住
            getDialog().setOnKeyListener(!cancelable ? new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Only the back key is consumed; other keys return false and go on as normal.
                    // When cancelable is true the listener is cleared with null.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            } : null);
        }
    }

    @Override
    public void onDestroyView() {
        // Reapplies the immersive flags to the activity's window as the dialog view goes away, so
        // the host screen stays full-screen after dismissal.
        if (this.getActivity() != null && !DeviceInfo.getChannel2().equals("1008")) { //1008渠道不设置状态栏样式
            this.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // The system UI flags are set before super.onDestroyView() runs.
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature must come before content is added, so the title bar is removed
        // before the default view is created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logInfo(logTag, this + " onDestroy");
        // Set to true only after super.onDestroy() and the log call.
        destroyed = true;
    }

}
