/*
 * Shows a full-screen, undimmed dialog whose close and confirm buttons just dismiss it and whose
 * reset button moves the shared floating navigation window back to a default spot. The reset path
 * reads the current view scale and picks a width to centre from whether the nav bar is showing or
 * from the guide state. It then places the window and saves x, y and the screen's horizontal
 * centre in the "window" preferences group. bindListeners needs an inflated binding, which
 * onCreateView supplies, and it also posts a resize of the container that runs after layout.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.NavWindowManager;
import app.util.AppContext;
import app.util.AppLog;
import app.util.ScreenUtil;
import app.util.SpHelper;
import app.util.ToastUtil;
import app.util.ViewScaleUtil;
import app.window.NavFloatWindow;
import databinding.DialogTouchToPoBinding;

public class TouchToPoDialog extends BaseDialogFragment implements View.OnClickListener {

    public DialogTouchToPoBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(true);
        // Both the back key and a tap outside the content dismiss the dialog.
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
    public int getDialogHeight() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogWidth() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    public float getDimAmount() {
        // A dim of 0 leaves whatever is behind this full-screen dialog undarkened.
        return 0.0f;
    }

    /**
     * Called from onCreateView right after binding is assigned; calling it any earlier would hit a
     * null binding.
     */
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
                // Every dp size below is multiplied by this scale, so the reset position follows
                // the user's UI scale.
                float currentScale = ViewScaleUtil.getCurrentScale(AppContext.getContext());

                NavFloatWindow window = NavWindowManager.Companion.getInstance().getWindow();
                //重置后的Y坐标
                int NAVIGATION_BAR_Y_OFFSET = 50;
                // Half the default screen height minus a scaled 50 dp offset; e.g. a 2000 px
                // height with 150 px for 50 dp at scale 1.0 gives y = 1000 - 150 = 850.
                int y = (int) (ScreenUtil.getDefaultScreenHeight() / 2 - ScreenUtil.dpToPx(NAVIGATION_BAR_Y_OFFSET) * currentScale);


                int x;
                //重置后的X坐标：水平居中
                if (!NavWindow.getInstance().isNavBarShowing()) {
                    GuideWindow.GuideState appState = GuideWindow.getInstance().getState();
                    int uiWidthInDp;
                    if (appState == GuideWindow.GuideState.APP_IN_SERVICES) {
                        uiWidthInDp = 135;
                    } else {
                        uiWidthInDp = 270;
                    }

                    // 基于原始dp计算px宽度
                    int uiWidthPx = (int) (ScreenUtil.dpToPx(uiWidthInDp) * currentScale);
                    // Centres that width; e.g. a 1080 px screen with 270 dp at 810 px and scale
                    // 1.0 gives x = (1080 - 810) / 2 = 135.
                    x = (ScreenUtil.getDefaultScreenWidth() - uiWidthPx) / 2;
                } else {
                    // With the nav bar showing, the window's current layout width is centred
                    // instead.
                    x = (ScreenUtil.getDefaultScreenWidth() - window.getWindowParams().width) / 2;
                }

                AppLog.logDebug("--navdev--chongzhi-- screen: " + ScreenUtil.getDefaultScreenWidth() / 2 + "- x:" + x);

                // The window is moved only when the manager returns one, but the coordinates are
                // saved and the toast shown either way.
                if (window != null) {
                    window.setWindowLocation(Gravity.START | Gravity.TOP, x, y);
                }

                // 记录重置后的坐标
                SpHelper.putInt("window", "nav_window_x", x);
                SpHelper.putInt("window", "nav_window_y", y);
                //记录屏幕水平中心坐标
                SpHelper.putInt("window", "nav_window_center_x", ScreenUtil.getDefaultScreenWidth() / 2);
                ToastUtil.showToast("重置成功");
            }
        });

        // Posted so it runs once the container is attached and has layout params; the cast expects
        // a FrameLayout parent.
        binding.container.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.container.getLayoutParams();
                // Above 460 dp of screen height the container is fixed at 440 dp, else 90% of
                // height; e.g. 800 px at density 2 is under 920 px, giving 720. Width follows the
                // same rule with 670 and 650 dp.
                if (ScreenUtil.getScreenHeight(getContext()) > ScreenUtil.dpToPx(460)) {
                    frameLayoutParams.height = ScreenUtil.dpToPx(440);
                } else {
                    frameLayoutParams.height = (int) (ScreenUtil.getScreenHeight(getContext()) * 0.9);
                }
                if (ScreenUtil.getScreenWidth(getContext()) > ScreenUtil.dpToPx(670)) {
                    frameLayoutParams.width = ScreenUtil.dpToPx(650);
                } else {
                    frameLayoutParams.width = (int) (ScreenUtil.getScreenWidth(getContext()) * 0.9);
                }
                binding.container.setLayoutParams(frameLayoutParams);
            }
        });

        setCancelableFlag(true);
    }

    @Override
    public void onClick(View v) {
        // Only a view with id iv_close dismisses here; the three buttons above have their own
        // listeners.
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
