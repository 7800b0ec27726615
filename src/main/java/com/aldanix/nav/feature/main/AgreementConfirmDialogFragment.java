/*
 * Two-button confirmation dialog. newInstance stores the caller's listener and the view wires both
 * buttons to onClick, which reports confirm or cancel to the listener and then closes the dialog;
 * the listener is dropped in onDestroy.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

/**
 * 用户协议确认对话框：登录时未勾选协议则弹出，同意后继续登录
 */
public class AgreementConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public interface AgreementConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Set only through newInstance, so an instance the system re-creates has no listener and the
     * buttons just close it.
     */
    public AgreementConfirmListener listener;

    /** 创建协议确认对话框 */
    public static AgreementConfirmDialogFragment newInstance(AgreementConfirmListener listener) {
        AgreementConfirmDialogFragment fragment = new AgreementConfirmDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_agreement_confirm, container, false);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any button other than btn_confirm is reported as cancel.
        if (listener != null) {
            if (v.getId() == R.id.btn_confirm) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
        // Runs after the listener, so the caller acts before the dialog goes; it also runs when
        // there is no listener.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the caller so the destroyed fragment keeps no reference to it.
        listener = null;
    }
}
