/*
 * Shows a full-screen, undimmed, cancelable dialog that offers a VIP trial page. The confirm and
 * cancel buttons share the fragment's onClick, which dispatches on view id, while the close button
 * dismisses through its own listener. Confirming dismisses the dialog and opens the "vipExp" page
 * through SdkBridge with the host activity.
 */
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
import com.aldanix.nav.util.SdkBridge;

import app.util.AnalyticsUtil;
import databinding.DialogVipExpBinding;

public class VipExpDialog extends BaseDialogFragment implements View.OnClickListener {

    public DialogVipExpBinding binding;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        binding = DialogVipExpBinding.inflate(inflater, container, false);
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
        return 0.0f;
    }

    public final void bindListeners() {
        // Both buttons route through the onClick below, so what they do depends only on the ids
        // handled in its switch.
        binding.btnConfirm.setOnClickListener(this);
        binding.btnCancel.setOnClickListener(this);
        binding.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCancelableFlag(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: {
                // The page is opened with the host activity, so with no activity attached the
                // click neither dismisses nor opens anything.
                if (getActivity() != null) {
                    dismiss();
                    SdkBridge.openPage(getActivity(), "vipExp");
                }
                break;
            }
            case R.id.iv_close: {
                // An iv_close id dismisses and logs a "vip" analytics event.
                dismiss();
                AnalyticsUtil.trackEvent("vip");
                break;
            }
            // Any id without a case above is ignored.
            default: {
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
