/*
 * Lets the user edit their nickname. onCreate binds the views, wires the listeners and fills in
 * the "current_nickname" intent extra, with the cursor placed at the end. A submit tap, limited by
 * ClickThrottle, trims the input, rejects an empty result and calls NavApi.updateUserName. On
 * success it fetches the user info, saves it as JSON, tells MainActivity to refresh, sets
 * RESULT_OK and finishes. If either request fails, the failure is only logged and the page stays
 * open.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.widget.CommTitleBarView;

import app.api.ApiCallback;
import app.api.NavApi;
import app.main.FullscreenActivity;
import app.util.AppLog;
import app.util.ClickThrottle;
import app.util.JsonUtil;
import app.util.SpHelper;
import app.util.ToastUtil;

/**
 * 修改昵称页面
 */
public class ModifyNicknameActivity extends FullscreenActivity implements View.OnClickListener {

    public CommTitleBarView titleBar;
    public EditText nicknameEdit;
    public TextView submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);

        // bindViews must run first, because setupListeners and fillCurrentNickname both use the
        // fields it sets.
        bindViews();
        setupListeners();
        fillCurrentNickname();
    }

    public final void bindViews() {
        titleBar = findViewById(R.id.comm_title_bar);
        nicknameEdit = findViewById(R.id.et_nickname);
        submitButton = findViewById(R.id.btn_submit);
    }

    public final void setupListeners() {
        titleBar.setOnBackClickListener(this::onBackClicked);
        submitButton.setOnClickListener(this);
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * 填充当前昵称（从 Intent 获取）
     */
    public final void fillCurrentNickname() {
        String currentNickname = getIntent().getStringExtra("current_nickname");
        if (!TextUtils.isEmpty(currentNickname)) {
            nicknameEdit.setText(currentNickname);
            // The cursor move is posted so it runs after the current setText work. For "Tom" the
            // length is 3, and the cursor lands after the "m".
            nicknameEdit.post(() -> {
                int length = nicknameEdit.getText().length();
                if (length > 0) {
                    nicknameEdit.setSelection(length);
                }
            });
        }
    }

    public final void submitNickname() {
        // Because of the trim, an input of only spaces counts as empty: it shows the prompt toast
        // and sends no request.
        String nickname = nicknameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.showToast("请输入昵称");
            return;
        }
        NavApi.getInstance().updateUserName(nickname, new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                ToastUtil.showToast("修改昵称成功");
                // The toast appears before the refresh. If fetchUserInfo then fails, the new name
                // is already on the server but the page stays open.
                fetchUserInfo();
            }

            @Override
            public void onFailure(String errorMsg) {
                AppLog.logError("ModifyNicknameActivity", "修改昵称失败：" + errorMsg);
            }
        });
    }

    public final void fetchUserInfo() {
        NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> response) {
                UserInfoData userInfo = response.getData();
                // If a successful response carries null data, nothing is saved or sent and the
                // activity does not finish.
                if (userInfo != null) {
                    // Replaces the whole "user_info" entry in the "user" store with the fresh
                    // JSON.
                    SpHelper.putString("user", "user_info", JsonUtil.toJson(userInfo));
                    AppLog.logDebug("ModifyNicknameActivity", "获取用户信息成功，已保存");
                    MainActivity.sendRefreshUserInfo();
                    // Lets a caller that started this page for a result know the nickname changed.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                AppLog.logError("ModifyNicknameActivity", "获取用户信息失败：" + errorMsg);
            }
        });
    }


    @Override
    public void onClick(View view){
        if(view == submitButton) {
            // When ClickThrottle rejects a repeat tap, the method returns before a second update
            // request can start.
            if (!ClickThrottle.allowViewClick(view)) {
                return;
            }
            submitNickname();
        }
    }

}
