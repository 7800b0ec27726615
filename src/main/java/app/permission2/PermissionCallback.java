/*
 * Callback contract that reports one boolean outcome through onResult, on top of BaseCallback.
 */
package app.permission2;

import common.callback.BaseCallback;

public interface PermissionCallback extends BaseCallback {
   void onResult(boolean result);
}
