/*
 * Lets the user edit and store the base URL for API requests. The field starts with
 * NavApi.baseUrl(), three preset labels fill it with fixed addresses, and Save validates the text
 * and writes it to the config table before closing. Cancel closes without writing.
 */
package com.aldanix.nav.feature.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mojoxing.light.R;

import app.main.FullscreenActivity;
import app.api.NavApi;
import app.util.AppLog;
import app.util.SpHelper;
import app.util.ToastUtil;

/**
 * 域名配置页面
 * <p>
 * 用于设置接口请求的域名地址
 * </p>
 */
public class DomainActivity extends FullscreenActivity implements View.OnClickListener {

    private TextView testUrlView;
    private TextView releaseUrlView;
    private TextView devUrlView;
    private EditText urlInput;
    private Button cancelButton;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain);
        bindViews();
        setupListeners();
        loadBaseUrl();
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        urlInput = findViewById(R.id.et_base_url);
        testUrlView = findViewById(R.id.tv_test_url);
        devUrlView = findViewById(R.id.tv_dev_url);
        releaseUrlView = findViewById(R.id.tv_release_url);
        cancelButton = findViewById(R.id.btn_cancel);
        saveButton = findViewById(R.id.btn_save);
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Each preset only replaces the field text and moves the cursor to the end; nothing is
        // stored until Save is pressed.
        testUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("http://203.0.113.10:8190");
                urlInput.setSelection(urlInput.getText().length());
            }
        });
        releaseUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("https://api.example");
                urlInput.setSelection(urlInput.getText().length());
            }
        });
        devUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("http://203.0.113.11:8190");
                urlInput.setSelection(urlInput.getText().length());
            }
        });
    }

    /**
     * 加载已保存的域名
     */
    private void loadBaseUrl() {
        // Starts from the value NavApi reports now rather than from an empty field.
        String savedUrl = NavApi.baseUrl();
        urlInput.setText(savedUrl);
        // 将光标移到末尾
        urlInput.setSelection(urlInput.getText().length());
    }

    /**
     * 保存域名
     */
    private void saveUrl() {
        // Trimmed before any check, so input made only of spaces counts as empty.
        String url = urlInput.getText().toString().trim();

        if (TextUtils.isEmpty(url)) {
            ToastUtil.showToast("请输入域名");
            return;
        }

        // 简单验证URL格式
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Only the scheme prefix is checked, and the check is case-sensitive; the rest of the
            // text is stored as typed.
            ToastUtil.showToast("域名格式不正确，请以 http:// 或 https:// 开头");
            return;
        }
        // Stored under table "config", key "base_url". Invalid input returns earlier with a toast
        // and keeps the page open.
        SpHelper.putString("config", "base_url", url);
        AppLog.logDebug("DomainActivity", "域名已保存: " + url);
        ToastUtil.showToast("域名设置已保存");
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are routed here; the preset labels use their own anonymous
        // listeners.
        if (v.getId() == R.id.btn_cancel) {
            // 取消按钮：关闭页面
            finish();
        } else if (v.getId() == R.id.btn_save) {
            // 保存按钮：保存域名
            saveUrl();
        }
    }
}
