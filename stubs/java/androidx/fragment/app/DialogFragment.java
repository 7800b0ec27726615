// Stand-in for AndroidX DialogFragment (androidx.fragment.app): the platform peer shows the dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = android.app.DialogFragment.STYLE_NORMAL;

    public void setStyle(int style, int theme) {
        mHost.setStyle(style, theme);
    }

    public int getTheme() {
        return mHost.getTheme();
    }

    public Dialog getDialog() {
        return mHost.getDialog();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme());
    }

    /**
     * Shows through the platform manager behind the given one, while AndroidX's DialogFragment
     * commits to its own support manager.
     */
    public void show(FragmentManager manager, String tag) {
        mHost.show(manager.mPlatform, tag);
    }

    public void dismiss() {
        mHost.dismiss();
    }

    public void dismissAllowingStateLoss() {
        mHost.dismissAllowingStateLoss();
    }
}
