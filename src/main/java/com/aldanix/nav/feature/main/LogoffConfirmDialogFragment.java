/*
 * Shows a confirm dialog with an optional title and message, and passes the two button clicks to a
 * ConfirmCallback before closing. newInstance puts the callback straight on the field and puts the
 * title and message in the arguments bundle. onCreateView inflates the layout, and initViews reads
 * the bundle back and wires both buttons to onClick. onDestroy clears the callback, and every use
 * of it is null-checked, so after that the buttons only dismiss.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

/**
 * 注销确认对话框
 */
public class LogoffConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Set only by newInstance and cleared in onDestroy. It is not in the arguments bundle, so a
     * fragment built any other way has a null callback.
     */
    public ConfirmCallback callback;

    public interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }



    /** 创建注销确认对话框 */
    public static LogoffConfirmDialogFragment newInstance(String titleStr, String messageStr, ConfirmCallback callback) {
        // The keys "arg_title" and "arg_message" must match the ones initViews reads.
        LogoffConfirmDialogFragment fragment = new LogoffConfirmDialogFragment();
        fragment.callback = callback;
        Bundle bundle = new Bundle();
        bundle.putString("arg_title", titleStr);
        bundle.putString("arg_message", messageStr);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        cancelable = false; // the base class re-applies its flag once the view is created
        // Blocks both back-press and outside-touch dismissal, so only the two buttons can close
        // the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Runs from onCreateView right after inflation. A null or empty title or message leaves the
     * text the layout already has.
     */
    public final void initViews(View view) {
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        TextView btnConfirm = view.findViewById(R.id.btn_confirm);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("arg_title");
            String message = args.getString("arg_message");
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
            if (!TextUtils.isEmpty(message)) {
                tvMessage.setText(message);
            }
        }

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss. A null callback still lets either button close the
        // dialog.
        if (v.getId() == R.id.btn_confirm) {
            if (callback != null) {
                callback.onConfirm();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            if (callback != null) {
                callback.onCancel();
            }
        } else {
            // Clicks from any other view return here without reaching dismiss, unlike the two
            // buttons.
            return;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logoff_confirm, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the caller's callback in onDestroy so this fragment no longer references it.
        callback = null;
    }
}
