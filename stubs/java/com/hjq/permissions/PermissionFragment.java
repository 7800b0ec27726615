// Stand-in for XXPermissions' PermissionFragment (com.hjq.permissions): a headless fragment that asks the platform.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class PermissionFragment extends Fragment {
    /**
     * One fixed code serves every request, and results are never checked against it; XXPermissions
     * picks an unused random code per request and ignores results carrying another.
     */
    private static final int REQUEST_CODE = 1025;

    private List<String> mPermissions;
    private IPermissionInterceptor mInterceptor;
    private OnPermissionCallback mCallback;
    private OnPermissionPageCallback mPageCallback;
    private boolean mStarted;

    static void request(Activity activity, List<String> permissions, IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = permissions;
        fragment.mInterceptor = interceptor;
        fragment.mCallback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    static void openSettings(Activity activity, List<String> permissions, OnPermissionPageCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = new ArrayList<>(permissions);
        fragment.mPageCallback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStarted) {
            return;
        }
        mStarted = true;
        if (mPermissions == null) {
            // Re-created by the platform after a restart: the request is gone.
            detach();
        } else if (mPageCallback != null) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName())), REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                detach();
                mPageCallback.onDenied();
            }
        } else {
            // Every permission goes to the platform dialog in one call, while XXPermissions sends
            // special permissions, such as the overlay one, to their own settings pages.
            requestPermissions(mPermissions.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        detach();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            (XXPermissions.isGranted(activity, permission) ? granted : denied).add(permission);
        }
        if (denied.isEmpty()) {
            mInterceptor.grantedPermissionRequest(activity, mPermissions, granted, true, mCallback);
            return;
        }
        // "Do not ask again": the system no longer shows its dialog for one of the denied permissions.
        boolean doNotAskAgain = false;
        for (String permission : denied) {
            doNotAskAgain |= !activity.shouldShowRequestPermissionRationale(permission);
        }
        mInterceptor.deniedPermissionRequest(activity, mPermissions, denied, doNotAskAgain, mCallback);
        if (!granted.isEmpty()) {
            mInterceptor.grantedPermissionRequest(activity, mPermissions, granted, false, mCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        detach();
        if (XXPermissions.isGranted(activity, mPermissions)) {
            mPageCallback.onGranted();
        } else {
            mPageCallback.onDenied();
        }
    }

    private void detach() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
