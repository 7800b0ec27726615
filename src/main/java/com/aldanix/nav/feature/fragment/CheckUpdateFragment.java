/*
 * Shows the current app version, asks AppUpdateChecker for a newer build, and lets the user
 * download and install it or open the update dialog. The screen flow runs from onCreateView
 * through initViews and setClickListeners to checkForUpdate. The check's callback stores the
 * result in appVersionData and switches which status views are visible. The static helpers form
 * the download pipeline: downloadAndInstall writes to a .tmp file in the cache directory and
 * renames it to the final .apk, installApk checks the file, and startInstall launches the system
 * installer. Failures at each stage are sent to the server through uploadUpdateFailure and to
 * analytics, and the static installLaunched flag records that the installer was opened.
 */
package com.aldanix.nav.feature.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseFragment;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.feature.main.UpdateDialog;
import com.aldanix.nav.http.ApiResponse;

import androidx.fragment.app.FragmentActivity;

import app.permission.PermissionUtilEx;
import app.light.LightController;
import app.api.ApiCallback;
import app.api.NavApi;
import app.api.HttpUtil;
import app.util.SpHelper;
import app.util.AppLog;
import app.util.ToastUtil;
import app.util.AppContext;
import app.util.AnalyticsUtil;
import app.util.AppUpdateChecker;
import app.util.DeviceInfo;
import app.util.NetworkUtil;

import java.io.File;
import java.util.HashMap;

public class CheckUpdateFragment extends BaseFragment implements View.OnClickListener {

    public TextView appVersionText;
    public TextView updateStatusText;
    public TextView newVersionText;
    public Button updateButton;
    public TextView moreInfoText;
    public LinearLayout updateInfoLayout;
    public AppVersionData appVersionData;
    /**
     * Static, so it is shared by every instance. Only startInstall sets it true, after the
     * installer activity starts, and each new view creation clears it, so it only reflects
     * installs launched since this screen was last opened.
     */
    public static boolean installLaunched; // 标记是否已拉起安装页

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_update, container, false);
        // Cleared before the check runs so that a true value left by an earlier screen does not
        // carry over.
        installLaunched = false;
        initViews(view);
        setClickListeners();
        // Must run after initViews, because the callback writes straight into updateStatusText,
        // updateButton and updateInfoLayout.
        checkForUpdate();
        return view;
    }

    public final void initViews(View view) {
        appVersionText = view.findViewById(R.id.tv_app_version);
        updateStatusText = view.findViewById(R.id.tv_update_status);
        moreInfoText = view.findViewById(R.id.tv_update_new_version_more_info);
        updateButton = view.findViewById(R.id.btn_update);
        updateInfoLayout = view.findViewById(R.id.tv_update_info_ll);
        newVersionText = view.findViewById(R.id.tv_update_new_version);

        // 设置当前APP版本
        appVersionText.setText("红绿灯领航 v" + DeviceInfo.getAppVersionName());

        // 设置点击事件
        View webLlView = view.findViewById(R.id.ll_web);
        // Shares the fragment's onClick, which opens the download page in the external browser for
        // this id.
        webLlView.setOnClickListener(this);

        moreInfoText.setOnClickListener(this);
    }

    public final void setClickListeners() {
        updateButton.setOnClickListener(this);
    }

    public final void checkForUpdate() {
        AppUpdateChecker.checkForUpdate(new AppUpdateChecker.UpdateCallback() {
            @Override
            public void onResult(boolean hasNewVersion, AppVersionData newVersionInfo) {
                // A non-null result is stored and bound even when hasNewVersion is false, and that
                // flag is not read here. bindUpdateInfo decides from the URL whether an update is
                // actually offered.
                if (newVersionInfo != null) {
                    // Kept so the update button and the more-info link act on the same data later.
                    // It stays null when nothing came back, which makes the more-info tap do
                    // nothing.
                    appVersionData = newVersionInfo;
                    bindUpdateInfo(newVersionInfo);
                } else {
                    updateStatusText.setVisibility(View.VISIBLE);
                    updateStatusText.setText("当前已是最新版本");
                    updateButton.setVisibility(View.GONE);
                    updateInfoLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public final void bindUpdateInfo(AppVersionData appVersionData) {
        // A missing or whitespace-only URL counts as no update. For example, a URL of "  " trims
        // to empty, so the info layout and the button are hidden and the up-to-date message is
        // shown.
        if (appVersionData.getUrl() == null || TextUtils.isEmpty(appVersionData.getUrl().trim())) {
            updateInfoLayout.setVisibility(View.GONE);
            updateStatusText.setVisibility(View.VISIBLE);
            updateStatusText.setText("当前已是最新版本");
            updateButton.setVisibility(View.GONE);
        } else {
            updateStatusText.setVisibility(View.GONE);
            updateInfoLayout.setVisibility(View.VISIBLE);
            newVersionText.setText("发现新版本 " + appVersionData.getVersion());

            updateButton.setVisibility(View.VISIBLE);
        }

        // 设置当前APP版本
        appVersionText.setText("红绿灯领航 " + DeviceInfo.getAppVersionName());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_update) {
            // The button is passed in so the download can disable it and show its percentage
            // progress on it.
            downloadAndInstall(appVersionData, updateButton);
        } else if (id == R.id.ll_web) {
            AppContext.openUrlInBrowser("http://vendor.example/download/");
        } else if (id == R.id.tv_update_new_version_more_info) {
            // getActivity() is null once the fragment is detached, and appVersionData is null
            // until the check returns data; either case ignores the tap. Passing false means the
            // daily and skipped-version suppression in showUpdateDialog never applies to this
            // manual tap.
            if (getActivity() != null && appVersionData != null) {
                showUpdateDialog(getActivity(), appVersionData, false);
            }
        }
    }

    /**
     * 记录更新失败
     */
    public static void reportUpdateFailure(String versionName, String failReason) {
        // Thin wrapper. The download path calls it, while the install path calls
        // uploadUpdateFailure directly, with the same effect.
        uploadUpdateFailure(versionName, failReason);
    }
    
    /**
     * 上报升级失败到服务器
     * 
     * @param versionName APK版本
     * @param failReason 失败原因
     */
    public static void uploadUpdateFailure(String versionName, String failReason) {
        // 将空格替换掉
        final String safeReason = failReason.replaceAll(" ", "_");
        // Spaces in the reason become underscores, so "download fail" is sent as "download_fail".
        // Both callbacks only log the outcome, and nothing is retried.
        NavApi.getInstance().updateCallback(versionName, safeReason, new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                AppLog.logInfo("CheckUpdateFragment", "更新失败上报suc：" + safeReason);
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError("CheckUpdateFragment", "更新失败上报fail：" + safeReason);
            }
        });
    }

    /**
     * 显示更新弹窗
     */
    public static void showUpdateDialog(FragmentActivity activity, AppVersionData checkData, boolean isAutoCheck) {
        // Returns silently when there is no data or the activity is closing, and the stored show
        // date is left unchanged.
        if (checkData == null || activity == null || activity.isFinishing()) {
            return;
        }

        // A force flag of 1 notifies LightController before any other check. It therefore happens
        // even when an update dialog is already visible and no new one is added.
        if (checkData.getForceUpgrage() == 1) {
            LightController.onForceUpgrade();
        }

        // 获取当前日期
        String currentDate = ToastUtil.getTodayDate();
        // 上次弹窗日期
        String lastDate = SpHelper.getString("update", "update_show_date", "");
        // 是否跳过版本
        String skipVersion = SpHelper.getString("version", "version_str", "");

        // 只有自动检测的时候，才尝试判断丢弃弹框
        if ((currentDate.equals(lastDate) || skipVersion.equalsIgnoreCase(checkData.getVersion()))
                && isAutoCheck && checkData.getForceUpgrage() == 0) {
            // Suppression needs all three: an automatic check, a force flag of 0, and either a
            // dialog already shown today or this version saved as skipped (compared ignoring
            // case). An automatic check on the same date as update_show_date returns here, while a
            // manual check on that day still shows the dialog.
            AppLog.logDebug("CheckUpdateFragment", "已经显示过更新弹框");
            return;
        }

        // 检查是否已经有弹窗在显示
        Fragment existingDialog = activity.getSupportFragmentManager().findFragmentByTag("update_dialog");
        // Prevents stacking a second dialog when one tagged update_dialog is visible. A dialog
        // that exists but is not visible does not block a new one.
        if (existingDialog != null && existingDialog.isVisible()) {
            return;
        }

        // 显示更新弹窗
        UpdateDialog updateDialog = new UpdateDialog(checkData);
        // The dialog is added by tag without a container so the lookup above finds it on the next
        // call. The show date is saved only after this commit, so every early return above keeps
        // the previous date.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(updateDialog, "update_dialog")
                .commit();

        // 记录显示日期
        SpHelper.putString("update", "update_show_date", currentDate);
    }

    /**
     * Reuses a cached build keyed by version. Otherwise it downloads to a temporary file and
     * renames it only on success, so a partial download never carries the final .apk name. An
     * empty URL makes the method do nothing, with no message.
     */
    public static void downloadAndInstall(AppVersionData checkData, TextView downloadButton) {
        if (checkData == null) {
            return;
        }

        // Checked before any file work, so an offline tap only shows a toast and leaves the button
        // unchanged.
        if(!NetworkUtil.isNetworkConnected()) {
            ToastUtil.showToast("网络异常，请检查后重试。");
            return;
        }

        String appUrl = checkData.getUrl();

        if (!TextUtils.isEmpty(appUrl)) {
            // 创建APK文件名
            File apkFile = new File(AppContext.getContext().getCacheDir(), "nav_" + checkData.getVersion() + ".apk");
            
            // 检查文件是否已存在且完整
            if (apkFile.exists() && apkFile.length() > 0) {
                // Any non-empty file with the final name is treated as complete, because in this
                // code only a successful rename creates it. For example, a nav_2.1.0.apk left from
                // an earlier run is installed again without downloading.
                AppLog.logDebug("APK文件已存在，直接安装: " + apkFile.getAbsolutePath());
                installApk(apkFile, checkData.getVersion());
                return;
            }

            // 创建临时文件，下载完成后再重命名
            final File tempFile = new File(AppContext.getContext().getCacheDir(), "nav_" + checkData.getVersion() + ".apk.tmp");
            // 开始下载
            if (tempFile.exists()) {
                // A leftover .tmp from an interrupted run is deleted so the download starts from
                // an empty file.
                tempFile.delete();
            }
            if (downloadButton != null) {
                // Disabled so repeated taps cannot start parallel downloads into the same temp
                // file. The success and failure callbacks enable it again.
                downloadButton.setEnabled(false);
            }
            HttpUtil.getInstance().download(appUrl, tempFile.getAbsolutePath(), new HttpUtil.DownloadListener() {
                @Override
                public void onProgress(long current, long total) {
                    // Multiplies before dividing so the integer result is not cut to 0. For
                    // example, 3,500,000 × 100 / 7,000,000 gives 50.
                    int progress = (int) (current * 100 / total);
                    if (downloadButton != null) {
                        downloadButton.setText("下载中 " + progress + "%");
                    }
                }

                @Override
                public void onSuccess(File file) {
                    if (downloadButton != null) {
                        // Enabled again before the null check, so the button works whether or not
                        // a file came back. Its label keeps the last progress text.
                        downloadButton.setEnabled(true);
                    }
                    if (file != null) {

                        AppLog.logDebug("下载成功: " + file.getAbsolutePath() + "，文件大小: " + file.length());

                        // 下载成功后重命名文件
                        if (file.renameTo(apkFile)) {
                            AppLog.logDebug("文件重命名成功: " + apkFile.getAbsolutePath());
                            installApk(apkFile, checkData.getVersion());
                        } else {
                            AppLog.logError("文件重命名失败: " + file.getAbsolutePath() + " -> " + apkFile.getAbsolutePath());
                            ToastUtil.showToast("文件保存失败");
                            // The failure is recorded three ways: a toast, a server report, and
                            // the page_manual_update_fail analytics event with a failReason
                            // parameter.
                            reportUpdateFailure(checkData.getVersion(), "rename fail");
                            HashMap<String, String> params = new HashMap<>();
                            params.put("failReason", "文件保存失败");
                            AnalyticsUtil.trackEventWithParams("page_manual_update_fail", params);
                        }
                    } else {
                        ToastUtil.showToast("下载失败");
                    }
                }

                @Override
                public void onFailure(String error) {
                    ToastUtil.showToast("下载失败:" + error);
                    AppLog.logError("CheckUpdateFragment", "下载失败: " + error);
                    if (downloadButton != null) {
                        downloadButton.setEnabled(true);
                    }
                    if (downloadButton != null) {
                        downloadButton.setText("下载失败");
                    }
                    // Reported to both the server and analytics like the rename branch, with its
                    // own reason and label.
                    reportUpdateFailure(checkData.getVersion(), "download fail");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("failReason", "下载失败");
                    AnalyticsUtil.trackEventWithParams("page_manual_update_fail", params);
                }
            });
        }
    }

    /**
     * 检查APK安装权限
     * @return true表示有权限或不需要权限，false表示需要用户授权
     */
    public static boolean ensureInstallPermission() {
        // Only Android 8.0 (O) and later require the per-app permission to install unknown apps;
        // older versions return true at once. When the permission is missing, every branch returns
        // false after sending the user toward settings, so the caller has to try again once the
        // user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!AppContext.getContext().getPackageManager().canRequestPackageInstalls()) {
                // 尝试打开权限设置页面
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + AppContext.getContext().getPackageName()));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // 检查是否有Activity可以处理这个Intent
                    if (intent.resolveActivity(AppContext.getContext().getPackageManager()) != null) {
                        // resolveActivity guards devices where no screen handles this action;
                        // those fall back to the app-details settings page.
                        AppContext.getContext().startActivity(intent);
                    } else {
                        AppLog.logWarn("CheckUpdateFragment", "系统不支持 MANAGE_UNKNOWN_APP_SOURCES，降级到应用设置页面");
                        // 降级到应用设置页面
                        ToastUtil.showToast("请先开启允许安装未知来源应用权限");
                        openAppSettings();
                    }
                } catch (Exception e) {
                    ToastUtil.showToast("请先开启允许安装未知来源应用权限");
                    // 打开失败，记录错误日志
                    AppLog.logError("CheckUpdateFragment", "打开安装权限设置页面失败: " + e.getMessage());
                }
                // Still false after the settings screen opens, because the user grants the
                // permission later.
                return false;
            }
        }
        return true;
    }

    /**
     * 打开应用设置页面
     * 作为权限设置的降级方案
     */
    public static void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + AppContext.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 检查是否有Activity可以处理这个Intent
            if (intent.resolveActivity(AppContext.getContext().getPackageManager()) != null) {
                AppContext.getContext().startActivity(intent);
            } else {
                AppLog.logError("CheckUpdateFragment", "无法打开应用设置页面");
                ToastUtil.showToast("无法打开设置页面，请手动在设置中开启安装权限");
            }
        } catch (Exception e) {
            AppLog.logError("CheckUpdateFragment", "打开应用设置页面失败: " + e.getMessage());
            ToastUtil.showToast("无法打开设置页面，请手动在设置中开启安装权限");
        }
    }

    /**
     * Checks the file again before launching, because the cached-file path reaches here without a
     * fresh download. Any exception is caught, shown as a toast and reported as
     * installapk-try-catch.
     */
    public static void installApk(File file, String version) {
        try {
            if (!file.exists() || !file.canRead()) {
                ToastUtil.showToast("APK文件不存在或无法读取");
                return;
            }

            if (file.length() == 0) {
                ToastUtil.showToast("APK文件为空");
                return;
            }

            AppLog.logDebug("准备安装APK: " + file.getAbsolutePath() + ", 大小: " + file.length());
            
            startInstall(file, version);

        } catch (Exception e) {
            AppLog.logError("安装APK失败: " + e.getMessage());
            ToastUtil.showToast("安装失败");
            uploadUpdateFailure(version, "installapk-try-catch");
        }
    }

    /**
     * 启动安装
     */
    public static void startInstall(File file, String version) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = PermissionUtilEx.getUriForFile(file);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 添加读取权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Before N the plain file URI is passed directly.
                uri = Uri.fromFile(file);
            }

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set in
            // both branches.
            AppContext.getContext().startActivity(intent);
            // Set only when startActivity returns without throwing. It means the installer opened,
            // not that installation finished.
            installLaunched = true;
            AnalyticsUtil.trackEvent("page_manual_update_suc");
        } catch (Exception e) {
            AppLog.logError("启动安装程序失败: " + e.getMessage());
            ToastUtil.showToast("无法启动安装程序");
            HashMap<String, String> params = new HashMap<>();
            params.put("failReason", "无法启动安装程序");
            AnalyticsUtil.trackEventWithParams("page_manual_update_fail", params);
            uploadUpdateFailure(version, "startInstall-try-catch");

            // After a failed launch the user is sent to the install-permission setting. Its result
            // is ignored, so the user must tap update again after granting it.
            ensureInstallPermission();
        }
    }
}
