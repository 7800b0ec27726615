/*
 * Dialog that sends a six-digit activity code as soon as the input view reports it complete and
 * shows the server's verdict as a toast. submitCode posts the code with the activity id given at
 * construction; success closes the dialog, failure clears the input so the user can type again,
 * and the close icon dismisses it without sending anything.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.bean.ActiveCodeCommitData;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.widget.VerificationCodeInputView;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.ToastUtil;

/**
 * 活动激活码输入弹窗：输满 6 位即提交到活动 id 对应的活动
 */
public class ActiveCodeDialog extends BaseDialogFragment {

    /**
     * Passed unchanged to submitActivity with every code.
     */
    private final String activeId;
    private VerificationCodeInputView codeInputView;

    public ActiveCodeDialog(String id) {
        activeId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_active_code, container, false);
        codeInputView = view.findViewById(R.id.code_input);
        codeInputView.setOnCodeCompleteListener(new VerificationCodeInputView.OnCodeCompleteListener() {
            @Override
            public void onCodeComplete(String code) {
                submitCode(code);
            }

            // Deleting a digit needs no action; only a complete code triggers a request.
            @Override
            public void onDigitDeleted() {
            }
        });
        view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * A refused code (the server answers with a non-200 code) is shown and the boxes are cleared
     * for another try; an accepted one closes the dialog.
     */
    private void submitCode(String code) {
        NavApi.getInstance().submitActivity(activeId, code, 1, new ApiCallback<ActiveCodeCommitData>() {
            @Override
            public void onSuccess(ApiResponse<ActiveCodeCommitData> result) {
                ActiveCodeCommitData data = result.getData();
                // The referrer's name is added to the toast only when the server returned a
                // non-empty one.
                if (data != null && !TextUtils.isEmpty(data.getUser_name())) {
                    ToastUtil.showToast("提交成功，推荐人：" + data.getUser_name());
                } else {
                    ToastUtil.showToast("提交成功");
                }
                // The reply can arrive after the dialog was closed, so nothing is done to a dialog
                // that is no longer added.
                if (isAdded()) {
                    dismiss();
                }
            }

            @Override
            public void onFailure(String error) {
                // The server's message is preferred; the fixed text covers an empty one.
                ToastUtil.showToast(TextUtils.isEmpty(error) ? "激活码无效，请重新输入" : error);
                if (isAdded()) {
                    // Clearing the boxes lets the user type a new code, which sends another
                    // request once complete.
                    codeInputView.clear();
                }
            }
        });
    }
}
