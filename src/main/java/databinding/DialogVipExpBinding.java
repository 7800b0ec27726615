/*
 * Holds the inflated dialog_vip_exp layout and three required views. inflate makes the tree and
 * bind finds each child by id, throwing on the first one missing; the btnCancel field is looked up
 * under iv_close, so whatever carries that id must be a TextView for the assignment to succeed.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View binding of the dialog_vip_exp layout: the root and the views the code uses, looked up by id.
 */
public final class DialogVipExpBinding {
  public final FrameLayout root;

  /**
   * Bound to iv_close: VipExpDialog.onClick handles R.id.iv_close (dismiss and the "vip" event),
   * and this is the one view besides btnConfirm that gets that listener.
   */
  public final TextView btnCancel;

  public final ImageView btnClose;

  public final TextView btnConfirm;

  public DialogVipExpBinding(FrameLayout root, TextView btnCancel, ImageView btnClose,
      TextView btnConfirm) {
    this.root = root;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
  }

  public FrameLayout getRoot() {
    return root;
  }

  public static DialogVipExpBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; the root is added to parent only when asked, so attachToParent true
   * with a null parent throws NullPointerException.
   */
  public static DialogVipExpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(com.mojoxing.light.R.layout.dialog_vip_exp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first id not found under rootView.
   */
  public static DialogVipExpBinding bind(View rootView) {
    // id follows the lookup in progress, iv_close, then btn_close, then btn_confirm, so the
    // exception names the first of these absent under rootView.
    int id;
    missingId: {
      id = com.mojoxing.light.R.id.iv_close;
      TextView btnCancel = rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_close;
      ImageView btnClose = rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_confirm;
      TextView btnConfirm = rootView.findViewById(id);
      if (btnConfirm == null) {
        break missingId;
      }

      // The root itself must be a FrameLayout, or this cast throws ClassCastException.
      return new DialogVipExpBinding((FrameLayout) rootView, btnCancel, btnClose, btnConfirm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
