/*
 * Holds the inflated voice_type_choose layout with its list and title bar. inflate builds the
 * tree, optionally adds it to a parent, and hands it to bind, which finds both children by id and
 * throws naming the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aldanix.nav.widget.CommTitleBarView;

/**
 * View binding of the voice_type_choose layout: the root and the views the code uses, looked up by id.
 */
public final class VoiceTypeChooseBinding {
  public final LinearLayout root;

  public final ListView listView;

  public final CommTitleBarView titleBar;

  public VoiceTypeChooseBinding(LinearLayout root, ListView listView, CommTitleBarView titleBar) {
    this.root = root;
    this.listView = listView;
    this.titleBar = titleBar;
  }

  public LinearLayout getRoot() {
    return root;
  }

  public static VoiceTypeChooseBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; the root is added to parent only when asked, so passing true with a
   * null parent throws NullPointerException.
   */
  public static VoiceTypeChooseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(com.mojoxing.light.R.layout.voice_type_choose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first id not found under rootView.
   */
  public static VoiceTypeChooseBinding bind(View rootView) {
    // id is set just before each lookup, list_view first, so if both children are missing only
    // list_view is named.
    int id;
    missingId: {
      id = com.mojoxing.light.R.id.list_view;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.title_bar;
      CommTitleBarView titleBar = rootView.findViewById(id);
      if (titleBar == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new VoiceTypeChooseBinding((LinearLayout) rootView, listView, titleBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
