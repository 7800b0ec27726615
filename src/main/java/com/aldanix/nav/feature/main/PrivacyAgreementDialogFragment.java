/*
 * Shows a privacy agreement dialog that cannot be cancelled and has no dim behind it. Its text
 * turns the first "服务协议" and the first "隐私政策" into blue links without underlines, which open the
 * terms and privacy web pages. The agree and disagree buttons call an AgreementCallback and then
 * dismiss. The callback is set by newInstance or setCallback and cleared in onDestroy, and each
 * use is null-checked.
 */
package com.aldanix.nav.feature.main;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;

import app.util.AppContext;

/**
 * 隐私协议对话框
 */
public class PrivacyAgreementDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    // 蒙层透明度
    @Override
    public float getDimAmount() {
        // An amount of 0 leaves the screen behind the dialog undarkened.
        return 0.0f;
    }

    public interface AgreementCallback {
        void onAgree();
        void onDisagree();
    }

    /**
     * A plain field, not saved in arguments. It is null after onDestroy or when the fragment was
     * created without newInstance or setCallback.
     */
    public AgreementCallback callback;



    /** 创建隐私协议对话框 */
    public static PrivacyAgreementDialogFragment newInstance(AgreementCallback callback) {
        // No arguments bundle is set, because the dialog's text comes from a string resource in
        // initViews.
        PrivacyAgreementDialogFragment fragment = new PrivacyAgreementDialogFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Turns off back-press and outside-touch cancel, so only the agree and disagree buttons
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public final void initViews(View view) {
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView btnAgree = view.findViewById(R.id.btn_agree);
        TextView btnDisagree = view.findViewById(R.id.btn_disagree);

        // 设置可点击链接
        String fullText = AppContext.getContext().getString(R.string.text_privacy_agreement);
        SpannableString spannableString = new SpannableString(fullText);

        // indexOf finds only the first match and returns -1 when the phrase is missing. A -1 skips
        // that span, so the text still shows, just without that link.
        int termsIndex = fullText.indexOf("服务协议");
        int privacyIndex = fullText.indexOf("隐私政策");

        if (termsIndex >= 0) {
            // The end offset index + 4 matches the four characters of each phrase. Changing the
            // phrase text means changing this length too.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AppContext.openWebPage("https://www.app.example/terms_of_service.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF3972F3);
                    // super.updateDrawState applies the default link styling first. The two lines
                    // after it then override the colour and remove the underline.
                    ds.setUnderlineText(false);
                }
            }, termsIndex, termsIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (privacyIndex >= 0) {
            // Same span as the terms link, but it covers the four characters of "隐私政策" and opens
            // the privacy page.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AppContext.openWebPage("https://www.app.example/privacy_policy.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF3972F3);
                    ds.setUnderlineText(false);
                }
            }, privacyIndex, privacyIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvContent.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpans would draw but never receive taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        btnAgree.setOnClickListener(this);
        btnDisagree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch calls the callback before dismiss. Taps on the link text are handled by the
        // spans, not here.
        if (v.getId() == R.id.btn_agree) {
            if (callback != null) {
                callback.onAgree();
            }
        } else if (v.getId() == R.id.btn_disagree) {
            if (callback != null) {
                callback.onDisagree();
            }
        } else {
            // Other views return here without calling dismiss.
            return;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_agreement, container, false);
        initViews(view);
        return view;
    }

    /**
     * Lets a caller set or replace the callback after the fragment is built, for example on a
     * fragment created without newInstance.
     */
    public void setCallback(AgreementCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
    }
}
