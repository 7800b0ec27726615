/*
 * Full-screen update prompt for one AppVersionData, shown with no dim. The constructor keeps the
 * data and also stores it as JSON in the arguments, which onCreate parses back when the field is
 * null. initViews fills in the version and the notes, sizes the card by screen orientation and,
 * for a forced upgrade, hides ignore and relabels cancel. Confirm notifies dismissListener and
 * starts the download. Ignore saves the version and dismisses. Cancel dismisses and, on a forced
 * upgrade, also shuts the app down.
 */
package com.aldanix.nav.feature.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.base.BaseDialogFragment;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.feature.fragment.CheckUpdateFragment;
import com.aldanix.nav.service.KeepAliveService;

import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.ScreenUtil;
import app.util.SpHelper;

public class UpdateDialog extends BaseDialogFragment implements View.OnClickListener {

    // 蒙层透明度
    @Override
    public float getDimAmount() {
        return 0.0f;
    }

    @Override
    public int getDialogWidth() {
        // Width and height both MATCH_PARENT make the dialog window cover the whole screen, and
        // rootLayout sets the visible card's width.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public interface UpdateDismissListener {
        void onConfirm();
    }

    public TextView versionContentView;
    public TextView messageView;
    public TextView confirmButton;
    public TextView cancelButton;
    public TextView ignoreButton;
    /**
     * Set directly by the caller, with no setter, and cleared in onDestroy.
     */
    public UpdateDismissListener dismissListener;
    public AppVersionData versionData;
    public LinearLayout rootLayout;

    /**
     * versionData is also kept as JSON in the arguments bundle, so a dialog the system re-creates
     * through the no-argument constructor reads it back in onCreate.
     */
    public UpdateDialog(AppVersionData versionData) {
        this.versionData = versionData;
        Bundle args = new Bundle();
        args.putString("version_data", JsonUtil.toJson(versionData));
        setArguments(args);
    }

    /**
     * The constructor used when the system re-creates the dialog. versionData then comes from the
     * "version_data" argument in onCreate.
     */
    public UpdateDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses only when the field is null, so a dialog built with data keeps its original
        // object instead of a parsed copy.
        if (versionData == null && getArguments() != null) {
            versionData = JsonUtil.fromJson(getArguments().getString("version_data"), AppVersionData.class);
        }
    }


    @SuppressLint("SetTextI18n")
    public final void initViews(View view) {
        // Gives root_view a click listener whose branch in onClick is empty, so taps on the
        // background neither dismiss nor reach the views below.
        view.findViewById(R.id.root_view).setOnClickListener(this);
        versionContentView = view.findViewById(R.id.tv_version_content);
        messageView = view.findViewById(R.id.tv_message);
        confirmButton = view.findViewById(R.id.btn_confirm);
        cancelButton = view.findViewById(R.id.btn_cancel);
        ignoreButton = view.findViewById(R.id.tv_ignore);
        rootLayout = view.findViewById(R.id.ll_root);

        // A forceUpgrage value of 1 removes the ignore option and relabels cancel as "直接退出".
        if (versionData.getForceUpgrage() == 1){
            ignoreButton.setVisibility(View.GONE);
            cancelButton.setText("直接退出");
        }

        // The width is set in a posted runnable so that rootLayout's layout params exist when it
        // runs. It is 370dp in portrait and 520dp in landscape, and the cast requires a
        // FrameLayout parent.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
                lp.width = ScreenUtil.dpToPx(DeviceInfo.isPortrait()?370.0F:520.0F);
                rootLayout.setLayoutParams(lp);
            }
        });

        if (versionData != null) {
            versionContentView.setText("v" + versionData.getVersion());

            if (versionData.getContent() != null) {
                // The Java literal "\\n" is a backslash followed by n. So the text "a\nb" with a
                // literal backslash becomes two lines, "a" and "b".
                String updateContent = versionData.getContent().replace("\\n", "\n");
                messageView.setText(updateContent);
            }
        }
        // 设置可滚动
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        // Runs after every view is wired, passing false to the base class's cancelable setting.
        setCancelableFlag(false);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            onConfirmClicked();
        } else if (v.getId() == R.id.btn_cancel) {
            // On a forced upgrade, cancel stops KeepAliveService and finishes the activity when
            // getActivity() is non-null, then kills the process in either case.
            boolean forceUpgrage = versionData.getForceUpgrage() == 1;
            // forceUpgrage is read before dismiss, and the process is killed after dismiss.
            dismiss();
            if (forceUpgrage){
                if (getActivity() != null){
                    getActivity().stopService(new Intent(getActivity(), KeepAliveService.class));
                    getActivity().finish();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } else if (v.getId() == R.id.tv_ignore) {
            // Saves the ignored version string under "version_str" in the "version" store before
            // closing.
            SpHelper.putString("version", "version_str", versionData.getVersion());
            dismiss();
        } else if (v.getId() == R.id.root_view) {
        }
    }

    public final void onConfirmClicked() {
        // The listener runs before the download starts. This path never calls dismiss, and
        // confirmButton is handed to the download call.
        if (dismissListener != null) {
            dismissListener.onConfirm();
        }
        CheckUpdateFragment.downloadAndInstall(versionData, confirmButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener in onDestroy so this fragment no longer references it.
        dismissListener = null;
    }
}
