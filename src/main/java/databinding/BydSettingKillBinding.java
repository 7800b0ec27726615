/*
 * Holds the inflated byd_setting_kill layout and its six required child views, found by id.
 * inflate creates the view tree and passes it to bind, which looks up each child, throws on the
 * first missing id, and otherwise builds the holder whose public fields callers use directly.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View binding of the byd_setting_kill layout: the root and the views the code uses, looked up by id.
 */
public final class BydSettingKillBinding {
  public final FrameLayout root;

  public final TextView btnCancel;

  public final TextView btnConfirm;

  public final ImageView ivClose;

  public final ImageView ivTop;

  public final TextView tvContent;

  public final TextView tvTitle;

  public BydSettingKillBinding(FrameLayout root, TextView btnCancel, TextView btnConfirm,
      ImageView ivClose, ImageView ivTop, TextView tvContent, TextView tvTitle) {
    this.root = root;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.ivClose = ivClose;
    this.ivTop = ivTop;
    this.tvContent = tvContent;
    this.tvTitle = tvTitle;
  }

  public FrameLayout getRoot() {
    return root;
  }

  public static BydSettingKillBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached and added by hand afterwards, so the root still gets
   * layout params from parent; passing attachToParent true with a null parent throws
   * NullPointerException at addView.
   */
  public static BydSettingKillBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(com.mojoxing.light.R.layout.byd_setting_kill, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first id not found under rootView.
   */
  public static BydSettingKillBinding bind(View rootView) {
    // Each lookup sets id just before findViewById, so after a break id holds the view that was
    // missing: if btn_cancel is found but btn_confirm is not, the exception names btn_confirm and
    // the later ids are never checked.
    int id;
    missingId: {
      id = com.mojoxing.light.R.id.btn_cancel;
      TextView btnCancel = rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_confirm;
      TextView btnConfirm = rootView.findViewById(id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.iv_close;
      ImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.iv_top;
      ImageView ivTop = rootView.findViewById(id);
      if (ivTop == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_content;
      TextView tvContent = rootView.findViewById(id);
      if (tvContent == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root itself must be a FrameLayout, or this cast throws ClassCastException.
      return new BydSettingKillBinding((FrameLayout) rootView, btnCancel, btnConfirm, ivClose,
          ivTop, tvContent, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
