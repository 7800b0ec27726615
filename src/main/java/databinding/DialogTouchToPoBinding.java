/*
 * Holds the inflated dialog_touch_to_po layout and its four required children: close, confirm and
 * reset controls and a container. inflate creates the tree and delegates to bind, which resolves
 * each child by id in a fixed order and throws on the first one absent, so a holder never carries
 * a null view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * View binding of the dialog_touch_to_po layout: the root and the views the code uses, looked up by id.
 */
public final class DialogTouchToPoBinding {
  public final FrameLayout root;

  public final ImageView btnClose;

  public final TextView btnConfirm;

  public final TextView btnReset;

  public final LinearLayout container;

  public DialogTouchToPoBinding(FrameLayout root, ImageView btnClose, TextView btnConfirm,
      TextView btnReset, LinearLayout container) {
    this.root = root;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
    this.btnReset = btnReset;
    this.container = container;
  }

  public FrameLayout getRoot() {
    return root;
  }

  public static DialogTouchToPoBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; the root is added to parent only when asked, so attachToParent true
   * with a null parent throws NullPointerException.
   */
  public static DialogTouchToPoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(com.mojoxing.light.R.layout.dialog_touch_to_po, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first id not found under rootView.
   */
  public static DialogTouchToPoBinding bind(View rootView) {
    // Lookups run btn_close, btn_confirm, btn_reset, container, and id keeps the one being tried,
    // so a layout lacking both btn_reset and container is reported as missing btn_reset.
    int id;
    missingId: {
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

      id = com.mojoxing.light.R.id.btn_reset;
      TextView btnReset = rootView.findViewById(id);
      if (btnReset == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.container;
      LinearLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      // The root itself must be a FrameLayout, or this cast throws ClassCastException.
      return new DialogTouchToPoBinding((FrameLayout) rootView, btnClose, btnConfirm, btnReset,
          container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
