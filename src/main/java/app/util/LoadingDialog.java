package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.util.AppApplication;

public class LoadingDialog {
	public static LoadingDialog instance;

	public Dialog dialog;
	public TextView messageView;

	public LoadingDialog() {
	}

	public static LoadingDialog getInstance() {
		if (instance == null) {
			instance = new LoadingDialog();
		}
		return instance;
	}

	/**
	 * Nothing is shown unless there is a top activity that is not finishing. Each call closes the
	 * dialog shown before, then builds a new Dialog and replaces the field.
	 */
	public void showDialog() {

		Activity topActivity = ((AppApplication) AppContext.getContext()).getTopActivity();
		if (topActivity == null || topActivity.isFinishing()) {
			return;
		}

		dismissDialog();
		dialog = new Dialog(topActivity, R.style.LoadingDialogStyle);
		View dialogView = LayoutInflater.from(topActivity).inflate(R.layout.dialog_loading, null);
		messageView = dialogView.findViewById(R.id.tv_message);

		dialog.setContentView(dialogView);
		// Together with the next line, this stops back and outside taps from closing the dialog.
		// Only dismissDialog closes it.
		dialog.setCancelable(false); // 设置为不可取消
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	public void dismissDialog() {
		// An exception from dismiss, such as when the window is already gone, is printed rather
		// than thrown.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
