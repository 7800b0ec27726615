/*
 * Full-screen, undimmed dialog fragment that prompts the user to open a car settings screen.
 * onCreate applies the style, then onCreateView inflates the binding and calls initViews, which
 * swaps in alternate image and texts for the "bydAppManager" type and wires the buttons. Confirm
 * dismisses and opens brand settings or background settings depending on the type, while close and
 * cancel only dismiss.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import app.util.CarSettingsLauncher;
import app.util.SpHelper;
import databinding.BydSettingKillBinding;

public class BydSettingKillDialog extends BaseDialogFragment implements View.OnClickListener {
    public BydSettingKillBinding binding;
    /**
     * Compared with "bydAppManager" in both initViews and onClick; any other value keeps the
     * layout's default image and texts and takes the background-settings branch on confirm, and a
     * null value throws on the first equals call.
     */
    public String killType;

    public BydSettingKillDialog(String type) {
        killType = type;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Lets the back key and a tap outside the window close the dialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * 弹窗窗口高度
     */
    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * 弹窗窗口宽度
     */
    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * 弹窗背景遮罩透明度
     */
    @Override
    public float getDimAmount() {
        // A value of 0 leaves the content behind the full-screen window undarkened.
        return 0f;
    }

    /**
     * Requires binding to be set already, which onCreateView does just before calling this.
     */
    public final void initViews() {
        if (killType.equals("bydAppManager")) {
            binding.ivTop.setImageResource(R.mipmap.icon_byg_app_manager_top);
            binding.tvTitle.setText("设置自启动，开机即用");
            binding.tvContent.setText("设置方式：点击去设置 > 找到红绿灯领航 \n> 关闭后方按钮");
        }

        binding.ivClose.setOnClickListener(this);
        binding.btnConfirm.setOnClickListener(this);
        binding.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelableFlag(true); // 设置可取消

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            // When getActivity() returns null, the whole confirm action is skipped and the dialog stays
            // open.
            if (getActivity() != null) {
                dismiss();
                if(killType.equals("bydAppManager")) {
                    CarSettingsLauncher.launchBrandSettings(getActivity());
                } else {
                    CarSettingsLauncher.launchBackgroundSettings(getActivity());
                    // Only the background-settings branch clears this stored flag; the
                    // brand-settings branch leaves it unchanged.
                    SpHelper.putBoolean("app", "app_be_killed", false);
                }
            }
        } else if (id == R.id.iv_close) {
            dismiss();
        }
    }

    /**
     * 创建时设置弹窗样式
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.LoadingDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the returned root is attached by the fragment framework
        // itself.
        binding = BydSettingKillBinding.inflate(inflater, container, /* attachToParent= */ false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
