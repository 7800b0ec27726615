package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.feature.floating.FloatingCore;
import com.aldanix.nav.feature.floating.FloatingMode;
import com.aldanix.nav.feature.floating.FloatingWindowHelper;
import com.aldanix.nav.util.AppContext;
import com.aldanix.nav.util.AppLogger;
import com.aldanix.nav.util.Prefs;
import com.aldanix.nav.util.ScreenUtil;
import com.aldanix.nav.util.ToastUtils;
import com.aldanix.nav.util.ViewScaleUtil;

import databinding.DialogTouchToPoBinding;
import overlay.NavBarWindow;

/**
 * Lets the user reset the nav bar floating window to a default position. The window is full size
 * with no dim, and back or an outside touch closes it.
 */
public class TouchToPoDialog extends BaseDialogFragment implements View.OnClickListener {

    public DialogTouchToPoBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DialogTouchToPoBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        bindListeners();
        return view;
    }

    @Override
    public int getWindowHeight() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getWindowWidth() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public float getDimAmount() {
        return 0.0f;
    }

    public final void bindListeners() {
        binding.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        binding.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        binding.btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float currentScale = ViewScaleUtil.getCurrentScale(AppContext.getAppContext());

                NavBarWindow window = FloatingCore.holder.getInstance().getNavBarWindow();
                //重置后的Y坐标
                int NAVIGATION_BAR_Y_OFFSET = 50;
                // Places the bar above the vertical middle. Example: height 2000 px, dp(50) = 150
                // px and scale 1.0 give y = 1000 - 150 = 850.
                int y = (int) (ScreenUtil.getScreenHeight() / 2 - ScreenUtil.dp(NAVIGATION_BAR_Y_OFFSET) * currentScale);


                int x;
                //重置后的X坐标：水平居中
                if (!FloatingWindowHelper.getInstance().isNavBarShowing()) {
                    FloatingMode.AppState appState = FloatingMode.getInstance().getAppState();
                    int uiWidthInDp;
                    if (appState == FloatingMode.AppState.APP_IN_SERVICES) {
                        uiWidthInDp = 135;
                    } else {
                        uiWidthInDp = 270;
                    }

                    // 基于原始dp计算px宽度
                    int uiWidthPx = (int) (ScreenUtil.dp(uiWidthInDp) * currentScale);
                    x = (ScreenUtil.getScreenWidth() - uiWidthPx) / 2;
                } else {
                    x = (ScreenUtil.getScreenWidth() - window.getWindowParams().width) / 2;
                }

                int setNavWindowX = x;


                AppLogger.debug("--navdev--chongzhi-- screen: " + ScreenUtil.getScreenWidth() / 2 + "- x:" + setNavWindowX);

                // A missing window only skips the move. The coordinates are still saved.
                if (window != null) {
                    window.moveTo(setNavWindowX, y);
                }

                // 记录重置后的坐标
                Prefs.putInt("window", "nav_window_x" + AppContext.getAccountSuffix(), setNavWindowX);
                Prefs.putInt("window", "nav_window_y" + AppContext.getAccountSuffix(), y);
                //记录屏幕水平中心坐标
                Prefs.putInt("window", "nav_window_center_x" + AppContext.getAccountSuffix(), ScreenUtil.getScreenWidth() / 2);
                ToastUtils.show("重置成功");
            }
        });

        binding.container.post(new Runnable() {
            @Override
            public void run() {
                // The cast assumes the container's parent is a FrameLayout. Posting waits until
                // the layout params exist.
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.container.getLayoutParams();
                // Height is 440 dp when the usable height exceeds 460 dp, otherwise 90% of it.
                // Example: 400 dp gives 360 dp. Width works the same way with 650 dp above 670 dp.
                if (ScreenUtil.getMaxHeight(getContext()) > ScreenUtil.dp(460)) {
                    frameLayoutParams.height = ScreenUtil.dp(440);
                } else {
                    frameLayoutParams.height = (int) (ScreenUtil.getMaxHeight(getContext()) * 0.9);
                }
                if (ScreenUtil.getMaxWidth(getContext()) > ScreenUtil.dp(670)) {
                    frameLayoutParams.width = ScreenUtil.dp(650);
                } else {
                    frameLayoutParams.width = (int) (ScreenUtil.getMaxWidth(getContext()) * 0.9);
                }
                binding.container.setLayoutParams(frameLayoutParams);
            }
        });

        setDialogCancelable(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
