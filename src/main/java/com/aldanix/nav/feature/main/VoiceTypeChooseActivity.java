/*
 * Shows a list of voice types fetched from NavApi, with a full-screen error layout and a retry
 * button for failed or empty loads. onCreate inflates the binding, wires the back and retry
 * handlers, then calls loadVoiceTypes. The callback either builds a new adapter and hides the
 * error layout, or shows that layout with a toast. onPause clears the settings-changed flag held
 * by the UserSettingsManager singleton. Companion.start launches the screen.
 */
package com.aldanix.nav.feature.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.VoiceTypeData;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.AppLog;
import app.util.JsonUtil;
import app.util.ToastUtil;
import app.util.UserSettingsManager;

import adapter.VoiceTypeAdapter;
import base.BaseActivity;
import databinding.VoiceTypeChooseBinding;

import java.util.List;

public final class VoiceTypeChooseActivity extends BaseActivity {
    /**
     * Callers open the screen via VoiceTypeChooseActivity.Companion.start(activity).
     */
    public static final Companion Companion = new Companion();

    public VoiceTypeChooseBinding binding;

    /**
     * Stays null until the first non-empty response, and is replaced on every later successful
     * load.
     */
    public VoiceTypeAdapter adapter;

    /**
     * 获取用户设置单例
     */
    public final UserSettingsData userSettings = UserSettingsManager.getInstance().getSettings();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = VoiceTypeChooseBinding.inflate(getLayoutInflater());
        setContentView(binding == null ? null : binding.getRoot());
        // 标题栏返回点击事件
        if (binding != null && binding.titleBar != null) {
            binding.titleBar.setOnBackClickListener(this::onBackClick);
        }
        if (binding != null && binding.getRoot() != null) {
            // Found by id rather than through a binding field; if the view is absent, retry is
            // simply not wired.
            Button btnRetry = binding.getRoot().findViewById(R.id.btn_retry);
            if (btnRetry != null) {
                btnRetry.setOnClickListener(this::onRetryClick);
            }
        }
        // Runs on every creation, so a recreated activity fetches the list again.
        loadVoiceTypes();
    }

    @Override
    public void onPause() {
        // 页面不可见时，重置设置变更标记
        resetSettingsFlag();
        super.onPause();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRetryClick(View view) {
        loadVoiceTypes();
    }

    public final void loadVoiceTypes() {
        // The result arrives through the callback, and each branch sets ll_no_network, so the
        // error layout always reflects the latest attempt, e.g. a successful retry hides it.
        NavApi.getInstance().getVoiceTypes(new ApiCallback<List<VoiceTypeData>>() {
            @Override
            public void onSuccess(ApiResponse<List<VoiceTypeData>> response) {
                /*
                 * 加载数据为空时，展示全屏网络错误提示布局
                 */
                if ((response != null ? response.getData() : null) != null && !response.getData().isEmpty()) {
                    adapter = new VoiceTypeAdapter(VoiceTypeChooseActivity.this, response.getData());
                    if (binding != null && binding.listView != null) {
                        binding.listView.setAdapter(adapter);
                    }
                    if (binding != null && binding.getRoot() != null) {
                        LinearLayout llNoNetwork = binding.getRoot().findViewById(R.id.ll_no_network);
                        if (llNoNetwork != null) {
                            llNoNetwork.setVisibility(View.GONE);
                        }
                    }
                    // Logs the whole list as JSON under the fixed tag.
                    AppLog.logInfo("--tracer--", JsonUtil.toJson(response.getData()));
                } else {
                    if (binding != null && binding.getRoot() != null) {
                        LinearLayout llNoNetwork = binding.getRoot().findViewById(R.id.ll_no_network);
                        if (llNoNetwork != null) {
                            llNoNetwork.setVisibility(View.VISIBLE);
                        }
                    }
                    ToastUtil.showToast("数据为空,请稍后再试");
                }

            }

            @Override
            public void onFailure(String errorMsg) {
                if (binding != null && binding.getRoot() != null) {
                    LinearLayout llNoNetwork = binding.getRoot().findViewById(R.id.ll_no_network);
                    if (llNoNetwork != null) {
                        llNoNetwork.setVisibility(View.VISIBLE);
                    }
                }
                // Shows whatever message the API passes in, unchanged.
                ToastUtil.showToast(errorMsg);
            }
        });
    }

    /**
     * 主动刷新适配器
     */
    public final void refreshAdapter() {
        // Does nothing before the first successful load, because the adapter is still null.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * 重置设置变更标记
     */
    public final void resetSettingsFlag() {
        // Writes the flag on the shared manager, so the reset is seen wherever that singleton is
        // read.
        UserSettingsManager.getInstance().setSettingsChanged(false);
    }

    public static final class Companion {
        public Companion() {
        }

        public final void start(Activity activity) {
            // A plain explicit intent with no extras, started from the caller's activity.
            Intent intent = new Intent(activity, VoiceTypeChooseActivity.class);
            activity.startActivity(intent);
        }
    }
}
