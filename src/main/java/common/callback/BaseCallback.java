/*
 * Declares the single result method shared by the permission request callbacks.
 */
package common.callback;

/**
 * Base of the permission request callbacks: told whether the user accepted the dialog that leads
 * to the settings page.
 */
public interface BaseCallback {

    void onSettingDialogResult(boolean confirmed);
}
