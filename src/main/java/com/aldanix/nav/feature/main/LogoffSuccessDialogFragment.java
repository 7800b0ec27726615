/*
 * Shows a notice that cannot be cancelled and whose only way out is a done button. onCreateDialog
 * blocks back-press and outside touches, onCreateView inflates the layout, and initViews wires
 * btn_done to onClick, which dismisses.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

/**
 * 注销成功对话框
 */
public class LogoffSuccessDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public TextView btnDone;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        cancelable = false; // the base class re-applies its flag once the view is created
        // With both flags off, the dialog stays up until btn_done is tapped.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public final void initViews(View view) {
        btnDone = view.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the done button's id dismisses, and clicks from any other view are ignored.
        if (v.getId() == R.id.btn_done) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logoff_success, container, false);
        initViews(view);
        return view;
    }
}
