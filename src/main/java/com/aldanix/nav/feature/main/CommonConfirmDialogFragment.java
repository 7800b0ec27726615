/*
 * Shows a modal confirm dialog with a title, a message and two buttons, and reports the pressed
 * button to an optional ConfirmListener. Each factory ends in newInstanceWithTexts, which puts the
 * texts in the arguments Bundle and the listener in a field. onCreateView inflates the layout and
 * bindViews copies those arguments into the views, making this fragment the click handler for both
 * buttons.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldanix.nav.base.BaseDialogFragment;

public class CommonConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Callbacks for the two buttons, each called just before the dialog dismisses itself.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /** Listener that only reacts to confirmation; cancel does nothing. */
    public static abstract class SimpleConfirmListener implements ConfirmListener {
        @Override
        public void onCancel() {
        }
    }

    /**
     * Held only in this field, not in the arguments, so an instance the framework recreates starts
     * with a null listener until setListener is called.
     */
    public ConfirmListener listener;

    /**
     * Uses the default button texts, the same ones newInstanceWithTexts falls back to.
     */
    public static CommonConfirmDialogFragment newInstance(String title, String message, ConfirmListener listener) {
        return newInstanceWithTexts(title, message, "确定", "取消", listener);
    }

    /**
     * Passes no listener, so both buttons only dismiss unless setListener is called afterwards.
     */
    public static CommonConfirmDialogFragment newInstanceWithButtons(String title, String message, String positiveText, String negativeText) {
        return newInstanceWithTexts(title, message, positiveText, negativeText, null);
    }

    public static CommonConfirmDialogFragment newInstanceWithTexts(String title, String message, String positiveText, String negativeText, ConfirmListener listener) {
        CommonConfirmDialogFragment dialog = new CommonConfirmDialogFragment();
        dialog.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putString("arg_title", title);
        bundle.putString("arg_message", message);
        // A null or empty text falls back to the default, so passing "" still yields a labelled
        // button.
        bundle.putString("arg_confirm_text", TextUtils.isEmpty(positiveText) ? "确定" : positiveText);
        bundle.putString("arg_cancel_text", TextUtils.isEmpty(negativeText) ? "取消" : negativeText);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back presses and outside touches then cannot close the dialog, so the buttons are the
        // only way out and one callback always runs before it closes.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Kept by BaseDialogFragment, which re-applies its flag to the dialog in onViewCreated.
        setCancelableFlag(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.mojoxing.light.R.layout.dialog_common_confirm, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        TextView tvTitle = view.findViewById(com.mojoxing.light.R.id.tv_title);
        TextView tvMessage = view.findViewById(com.mojoxing.light.R.id.tv_message);
        TextView btnConfirm = view.findViewById(com.mojoxing.light.R.id.btn_confirm);
        TextView btnCancel = view.findViewById(com.mojoxing.light.R.id.btn_cancel);

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("arg_title");
            String message = args.getString("arg_message");
            // These defaults apply only when a key is absent, since the factory always stores
            // non-empty button texts.
            String confirmText = args.getString("arg_confirm_text", "确定");
            String cancelText = args.getString("arg_cancel_text", "取消");
            // An empty or missing title leaves whatever text the layout already shows.
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
            if (!TextUtils.isEmpty(message)) {
                tvMessage.setText(message);
            }
            btnConfirm.setText(confirmText);
            btnCancel.setText(cancelText);
        }

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // One handler serves both buttons, so the view id picks the callback; other ids are
        // ignored.
        if (v.getId() == com.mojoxing.light.R.id.btn_confirm) {
            // The listener may be null, as newInstanceWithButtons passes none, so clicks still run
            // dismiss() without a callback.
            if (listener != null) {
                // The callback runs before dismiss(), so the listener sees the choice before the
                // dialog's own handling.
                listener.onConfirm();
            }
            dismiss();
        } else if (v.getId() == com.mojoxing.light.R.id.btn_cancel) {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the caller's listener once the fragment is destroyed, so no
        // callback can reach it afterwards.
        listener = null;
    }
}
