/*
 * Binds the scale_simple layout to typed fields. inflate creates the view tree and passes it to
 * bind, which looks up each required child by id in a fixed order and builds a holder with final
 * fields. A labelled block lets every failed lookup break to one shared error path, which turns
 * the last id tried into its resource name and throws. A layout missing any of the thirteen
 * children therefore fails at binding instead of at first use. The root must be a LinearLayout,
 * because bind casts it.
 */
package app.ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * View binding of the scale_simple layout: the root and the views the code uses, looked up by id.
 */
public final class ScaleSimpleBinding {
  /**
   * The inflated layout root, also returned by getRoot for adding to a window or parent.
   */
  public final LinearLayout root;

  public final TextView btnColorAuto;

  public final TextView btnColorDeep;

  public final TextView btnColorFollowSys;

  public final TextView btnColorLight;

  public final TextView btnDistance;

  public final TextView btnGuid;

  public final TextView btnLane;

  /**
   * Unlike the other btn_ ids, btn_lvbo is a LinearLayout container; its labels are btnLvboTv and
   * btnLvboTv2.
   */
  public final LinearLayout btnLvbo;

  public final TextView btnLvboTv;

  public final TextView btnLvboTv2;

  public final SeekBar seekbarAlpha;

  public final TextView tvBgTip;

  public final TextView tvLaneTime;

  public ScaleSimpleBinding(LinearLayout root, TextView btnColorAuto, TextView btnColorDeep,
      TextView btnColorFollowSys, TextView btnColorLight, TextView btnDistance, TextView btnGuid,
      TextView btnLane, LinearLayout btnLvbo, TextView btnLvboTv, TextView btnLvboTv2,
      SeekBar seekbarAlpha, TextView tvBgTip, TextView tvLaneTime) {
    this.root = root;
    this.btnColorAuto = btnColorAuto;
    this.btnColorDeep = btnColorDeep;
    this.btnColorFollowSys = btnColorFollowSys;
    this.btnColorLight = btnColorLight;
    this.btnDistance = btnDistance;
    this.btnGuid = btnGuid;
    this.btnLane = btnLane;
    this.btnLvbo = btnLvbo;
    this.btnLvboTv = btnLvboTv;
    this.btnLvboTv2 = btnLvboTv2;
    this.seekbarAlpha = seekbarAlpha;
    this.tvBgTip = tvBgTip;
    this.tvLaneTime = tvLaneTime;
  }

  public LinearLayout getRoot() {
    return root;
  }

  public static ScaleSimpleBinding inflate(LayoutInflater inflater) {
    // With no parent, the root's own layout_width and layout_height are not turned into layout
    // params until it is added somewhere.
    return inflate(inflater, null, false);
  }

  public static ScaleSimpleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false and then added by hand, so root is always the layout's own
    // root rather than the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(com.mojoxing.light.R.layout.scale_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first id not found under rootView.
   */
  public static ScaleSimpleBinding bind(View rootView) {
    // Holds the id of the lookup in progress; after a break it names the missing view.
    int id;
    // break missingId jumps past the return to the throw below, so every lookup shares one failure
    // path.
    missingId: {
      // Lookups search the whole subtree of rootView in this order; the first null ends the scan,
      // so only one missing id is reported even when several are absent.
      id = com.mojoxing.light.R.id.btn_color_auto;
      TextView btnColorAuto = rootView.findViewById(id);
      if (btnColorAuto == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_color_deep;
      TextView btnColorDeep = rootView.findViewById(id);
      if (btnColorDeep == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_color_follow_sys;
      TextView btnColorFollowSys = rootView.findViewById(id);
      if (btnColorFollowSys == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_color_light;
      TextView btnColorLight = rootView.findViewById(id);
      if (btnColorLight == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_distance;
      TextView btnDistance = rootView.findViewById(id);
      if (btnDistance == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_guid;
      TextView btnGuid = rootView.findViewById(id);
      if (btnGuid == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_lane;
      TextView btnLane = rootView.findViewById(id);
      if (btnLane == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_lvbo;
      LinearLayout btnLvbo = rootView.findViewById(id);
      if (btnLvbo == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_lvbo_tv;
      TextView btnLvboTv = rootView.findViewById(id);
      if (btnLvboTv == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_lvbo_tv2;
      TextView btnLvboTv2 = rootView.findViewById(id);
      if (btnLvboTv2 == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.seekbar_alpha;
      SeekBar seekbarAlpha = rootView.findViewById(id);
      if (seekbarAlpha == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_bg_tip;
      TextView tvBgTip = rootView.findViewById(id);
      if (tvBgTip == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_lane_time;
      TextView tvLaneTime = rootView.findViewById(id);
      if (tvLaneTime == null) {
        break missingId;
      }

      // The cast of rootView is checked only after all children are found and throws
      // ClassCastException if the root is not a LinearLayout.
      return new ScaleSimpleBinding((LinearLayout) rootView, btnColorAuto, btnColorDeep,
          btnColorFollowSys, btnColorLight, btnDistance, btnGuid, btnLane, btnLvbo, btnLvboTv,
          btnLvboTv2, seekbarAlpha, tvBgTip, tvLaneTime);
    }
    // getResourceName gives the full package:type/name form of the id, which goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
