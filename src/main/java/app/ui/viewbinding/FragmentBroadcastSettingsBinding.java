/*
 * Holds typed references to the views of the broadcast settings layout so calling code can reach
 * them without repeated lookups. inflate builds the view tree from the layout resource, optionally
 * adds it to a parent, and hands the root to bind. bind finds each required child by id, stops at
 * the first one that is absent and throws with that id's resource name, and otherwise passes every
 * view it found to the constructor. The constructor stores each view under its layout-derived
 * name, and stores a subset again under a second name, so two fields can point at one widget.
 * Instances never change after construction; all mutable state lives in the views themselves.
 */
package app.ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldanix.nav.widget.TipsSwitcher;

/**
 * Every field is final and set exactly once in the constructor, so adding a view means adding a
 * field, a constructor parameter or alias assignment, and, for a new id, a lookup in bind; the
 * compiler rejects a final field left unassigned.
 */
public final class FragmentBroadcastSettingsBinding {
  /**
   * The outermost view of the inflated layout; bind casts the view it was given to ScrollView, so
   * this is that same object, not a child found by id.
   */
  public final ScrollView root;

  public final TextView alwayDisplayModel;

  public final ImageView arrowTag;

  public final TextView btnAlwaysShow;

  public final TextView btnAutoHide;

  public final TextView btnDetailed;

  public final TextView btnPlayMedia;

  public final TextView btnPlayMediaLow;

  public final TextView btnPlaySoundpool;

  public final TextView btnScreenEight;

  public final TextView btnScreenFive;

  public final TextView btnScreenFour;

  public final TextView btnScreenOne;

  public final TextView btnScreenSeven;

  public final TextView btnScreenSix;

  public final TextView btnScreenThree;

  public final TextView btnScreenTwo;

  public final TextView btnShowCenter;

  public final TextView btnShowLeft;

  public final TextView btnSimple;

  public final TextView btnVoiceAll;

  public final TextView btnVoiceDown;

  public final TextView btnVoicePause;

  public final TextView bydGotoAction;

  public final TipsSwitcher bydTipsSwitcher;

  public final LinearLayout chooseVoiceLl;

  public final TextView curVoice;

  public final LinearLayout floatLl;

  public final RadioGroup gpsModeGroup;

  public final LinearLayout gpsModeLl;

  public final RadioButton gpsModeOne;

  public final RadioButton gpsModeTwo;

  public final ImageView iconTipClose;

  public final ImageView imgDianziyan;

  public final ImageView imgSafe;

  public final TextView infoTag;

  public final ImageView ivAd;

  public final ImageView ivPreview;

  public final ImageView ivSwitchMute;

  public final LinearLayout layoutLevel;

  public final LinearLayout layoutVolume;

  public final LinearLayout llBroadcastSettings;

  public final LinearLayout llBydTip;

  public final TextView permissionAlert;

  public final RelativeLayout rlDianziyan;

  public final LinearLayout rlFloatWindowSize;

  public final RelativeLayout rlSafe;

  public final LinearLayout screenHolderLl;

  public final RadioGroup screenModeGroup;

  public final RadioButton screenModeOne;

  public final RadioButton screenModeTwo;

  public final SeekBar seekbarVolume;

  public final TextView showModelTv;

  public final TextView textHolder;

  public final TextView tvDianziyanTime;

  public final TextView tvDianziyanTitle;

  public final TextView tvIndicator;

  public final TextView tvLevelDesc;

  public final TextView tvSafeTime;

  public final TextView tvSafeTitle;

  public final TextView tvStatus;

  public final TextView tvVoiceDesc;

  // Names BroadcastSettingsFragment uses: three more views, then views above under its names.
  public final TextView audioTrackText;
  public final LinearLayout clickCounterLayout;
  public final LinearLayout hiddenSettingsLayout;
  /**
   * Each of these is assigned in the constructor from a parameter already stored above, so it
   * refers to the very same view object; bind does no lookup of its own for it, and setting text
   * or listeners through either name affects one widget.
   */
  public final TextView actionStatusText;
  public final TextView bydTipButton;
  public final ImageView bydTipClose;
  public final LinearLayout bydTipLayout;
  public final TextView displayModeDesc;
  public final TextView electronicEyeExpiryText;
  public final ImageView electronicEyeIcon;
  public final TextView electronicEyeTitle;
  public final TextView expandModeDesc;
  public final TextView laneTipText;
  public final TextView permissionTipText;
  public final TextView playLevelDesc;
  public final TextView safeExpiryText;
  public final ImageView safeIcon;
  public final TextView safeTitle;
  public final ImageView speakSampleImage;
  public final TipsSwitcher tipsSwitcher;
  public final LinearLayout voiceSettingsLayout;
  public final SeekBar volumeSeekBar;
  public final TextView volumeText;

  /**
   * Stores its arguments without null checks; bind only calls it after every lookup has succeeded,
   * so going through bind gives non-null fields, while a direct caller must supply them itself.
   * The alias fields take no parameters of their own and are filled from the arguments above.
   */
  public FragmentBroadcastSettingsBinding(ScrollView root, TextView alwayDisplayModel,
      ImageView arrowTag, TextView btnAlwaysShow, TextView btnAutoHide, TextView btnDetailed,
      TextView btnPlayMedia, TextView btnPlayMediaLow, TextView btnPlaySoundpool,
      TextView btnScreenEight, TextView btnScreenFive, TextView btnScreenFour, TextView btnScreenOne,
      TextView btnScreenSeven, TextView btnScreenSix, TextView btnScreenThree, TextView btnScreenTwo,
      TextView btnShowCenter, TextView btnShowLeft, TextView btnSimple, TextView btnVoiceAll,
      TextView btnVoiceDown, TextView btnVoicePause, TextView bydGotoAction,
      TipsSwitcher bydTipsSwitcher, LinearLayout chooseVoiceLl, TextView curVoice,
      LinearLayout floatLl, RadioGroup gpsModeGroup, LinearLayout gpsModeLl, RadioButton gpsModeOne,
      RadioButton gpsModeTwo, ImageView iconTipClose, ImageView imgDianziyan, ImageView imgSafe,
      TextView infoTag, ImageView ivAd, ImageView ivPreview, ImageView ivSwitchMute,
      LinearLayout layoutLevel, LinearLayout layoutVolume, LinearLayout llBroadcastSettings,
      LinearLayout llBydTip, TextView permissionAlert, RelativeLayout rlDianziyan,
      LinearLayout rlFloatWindowSize, RelativeLayout rlSafe, LinearLayout screenHolderLl,
      RadioGroup screenModeGroup, RadioButton screenModeOne, RadioButton screenModeTwo,
      SeekBar seekbarVolume, TextView showModelTv, TextView textHolder, TextView tvDianziyanTime,
      TextView tvDianziyanTitle, TextView tvIndicator, TextView tvLevelDesc, TextView tvSafeTime,
      TextView tvSafeTitle, TextView tvStatus, TextView tvVoiceDesc, TextView audioTrackText,
      LinearLayout clickCounterLayout, LinearLayout hiddenSettingsLayout) {
    // Plain reference assignments: the views are not copied, so the binding and the view tree
    // refer to the same objects.
    this.root = root;
    this.alwayDisplayModel = alwayDisplayModel;
    this.arrowTag = arrowTag;
    this.btnAlwaysShow = btnAlwaysShow;
    this.btnAutoHide = btnAutoHide;
    this.btnDetailed = btnDetailed;
    this.btnPlayMedia = btnPlayMedia;
    this.btnPlayMediaLow = btnPlayMediaLow;
    this.btnPlaySoundpool = btnPlaySoundpool;
    this.btnScreenEight = btnScreenEight;
    this.btnScreenFive = btnScreenFive;
    this.btnScreenFour = btnScreenFour;
    this.btnScreenOne = btnScreenOne;
    this.btnScreenSeven = btnScreenSeven;
    this.btnScreenSix = btnScreenSix;
    this.btnScreenThree = btnScreenThree;
    this.btnScreenTwo = btnScreenTwo;
    this.btnShowCenter = btnShowCenter;
    this.btnShowLeft = btnShowLeft;
    this.btnSimple = btnSimple;
    this.btnVoiceAll = btnVoiceAll;
    this.btnVoiceDown = btnVoiceDown;
    this.btnVoicePause = btnVoicePause;
    this.bydGotoAction = bydGotoAction;
    this.bydTipsSwitcher = bydTipsSwitcher;
    this.chooseVoiceLl = chooseVoiceLl;
    this.curVoice = curVoice;
    this.floatLl = floatLl;
    this.gpsModeGroup = gpsModeGroup;
    this.gpsModeLl = gpsModeLl;
    this.gpsModeOne = gpsModeOne;
    this.gpsModeTwo = gpsModeTwo;
    this.iconTipClose = iconTipClose;
    this.imgDianziyan = imgDianziyan;
    this.imgSafe = imgSafe;
    this.infoTag = infoTag;
    this.ivAd = ivAd;
    this.ivPreview = ivPreview;
    this.ivSwitchMute = ivSwitchMute;
    this.layoutLevel = layoutLevel;
    this.layoutVolume = layoutVolume;
    this.llBroadcastSettings = llBroadcastSettings;
    this.llBydTip = llBydTip;
    this.permissionAlert = permissionAlert;
    this.rlDianziyan = rlDianziyan;
    this.rlFloatWindowSize = rlFloatWindowSize;
    this.rlSafe = rlSafe;
    this.screenHolderLl = screenHolderLl;
    this.screenModeGroup = screenModeGroup;
    this.screenModeOne = screenModeOne;
    this.screenModeTwo = screenModeTwo;
    this.seekbarVolume = seekbarVolume;
    this.showModelTv = showModelTv;
    this.textHolder = textHolder;
    this.tvDianziyanTime = tvDianziyanTime;
    this.tvDianziyanTitle = tvDianziyanTitle;
    this.tvIndicator = tvIndicator;
    this.tvLevelDesc = tvLevelDesc;
    this.tvSafeTime = tvSafeTime;
    this.tvSafeTitle = tvSafeTitle;
    this.tvStatus = tvStatus;
    this.tvVoiceDesc = tvVoiceDesc;
    this.audioTrackText = audioTrackText;
    this.clickCounterLayout = clickCounterLayout;
    this.hiddenSettingsLayout = hiddenSettingsLayout;
    // From here on only aliases are set, each from a parameter already stored; for example
    // actionStatusText gets the same TextView as tvStatus, so actionStatusText == tvStatus holds
    // by reference.
    this.actionStatusText = tvStatus;
    this.bydTipButton = bydGotoAction;
    this.bydTipClose = iconTipClose;
    this.bydTipLayout = llBydTip;
    this.displayModeDesc = alwayDisplayModel;
    this.electronicEyeExpiryText = tvDianziyanTime;
    this.electronicEyeIcon = imgDianziyan;
    this.electronicEyeTitle = tvDianziyanTitle;
    this.expandModeDesc = showModelTv;
    this.laneTipText = infoTag;
    this.permissionTipText = permissionAlert;
    this.playLevelDesc = tvLevelDesc;
    this.safeExpiryText = tvSafeTime;
    this.safeIcon = imgSafe;
    this.safeTitle = tvSafeTitle;
    this.speakSampleImage = ivPreview;
    this.tipsSwitcher = bydTipsSwitcher;
    this.voiceSettingsLayout = llBroadcastSettings;
    this.volumeSeekBar = seekbarVolume;
    this.volumeText = tvIndicator;
  }

  /**
   * Returns the same ScrollView that bind cast, which is the object inflate created and, when
   * asked, added to the parent.
   */
  public ScrollView getRoot() {
    return root;
  }

  /**
   * Passes no parent and false for attachToParent, so parent.addView is never reached and the null
   * parent is never dereferenced; the root also gets no layout params from a parent.
   */
  public static FragmentBroadcastSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since parent.addView(root)
   * would otherwise throw a NullPointerException.
   */
  public static FragmentBroadcastSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with the parent but attachToRoot false lets the inflater give the root layout
    // params suited to that parent while leaving it detached, and makes the call return the
    // layout's own root rather than the parent.
    View root = inflater.inflate(com.mojoxing.light.R.layout.fragment_broadcast_settings, parent, false);
    if (attachToParent) {
      // Attaching by hand instead of through the inflater keeps root pointing at the layout's
      // ScrollView in both cases, which bind needs for its cast.
      parent.addView(root);
    }
    // bind works the same on an attached or detached tree because findViewById searches only root
    // and its descendants.
    return bind(root);
  }

  /**
   * Can also be called on a view inflated elsewhere; rootView must itself be a ScrollView whose
   * subtree holds every required id, else it throws.
   */
  public static FragmentBroadcastSettingsBinding bind(View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // returned null.
    int id;
    // Each lookup assigns id first, then breaks out of this block on null, so control reaches the
    // throw below only with the first missing id in lookup order; if every lookup succeeds, the
    // return inside the block leaves the method and the code after it never runs.
    missingId: {
      // Lookups run in field-declaration order, and only the first absent one is reported; for
      // example, with both arrow_tag and tv_status missing, the message names arrow_tag and
      // tv_status is never searched.
      id = com.mojoxing.light.R.id.alway_display_model;
      TextView alwayDisplayModel = rootView.findViewById(id);
      if (alwayDisplayModel == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.arrow_tag;
      // As with every lookup here, the generic result is cast to the declared type on assignment,
      // so a view of the wrong class under this id throws ClassCastException instead of taking the
      // missing-id path.
      ImageView arrowTag = rootView.findViewById(id);
      if (arrowTag == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_always_show;
      TextView btnAlwaysShow = rootView.findViewById(id);
      if (btnAlwaysShow == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_auto_hide;
      TextView btnAutoHide = rootView.findViewById(id);
      if (btnAutoHide == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_detailed;
      TextView btnDetailed = rootView.findViewById(id);
      if (btnDetailed == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_play_media;
      TextView btnPlayMedia = rootView.findViewById(id);
      if (btnPlayMedia == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_play_media_low;
      TextView btnPlayMediaLow = rootView.findViewById(id);
      if (btnPlayMediaLow == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_play_soundpool;
      TextView btnPlaySoundpool = rootView.findViewById(id);
      if (btnPlaySoundpool == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_eight;
      TextView btnScreenEight = rootView.findViewById(id);
      if (btnScreenEight == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_five;
      TextView btnScreenFive = rootView.findViewById(id);
      if (btnScreenFive == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_four;
      TextView btnScreenFour = rootView.findViewById(id);
      if (btnScreenFour == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_one;
      TextView btnScreenOne = rootView.findViewById(id);
      if (btnScreenOne == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_seven;
      TextView btnScreenSeven = rootView.findViewById(id);
      if (btnScreenSeven == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_six;
      TextView btnScreenSix = rootView.findViewById(id);
      if (btnScreenSix == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_three;
      TextView btnScreenThree = rootView.findViewById(id);
      if (btnScreenThree == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_screen_two;
      TextView btnScreenTwo = rootView.findViewById(id);
      if (btnScreenTwo == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_show_center;
      TextView btnShowCenter = rootView.findViewById(id);
      if (btnShowCenter == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_show_left;
      TextView btnShowLeft = rootView.findViewById(id);
      if (btnShowLeft == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_simple;
      TextView btnSimple = rootView.findViewById(id);
      if (btnSimple == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_voice_all;
      TextView btnVoiceAll = rootView.findViewById(id);
      if (btnVoiceAll == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_voice_down;
      TextView btnVoiceDown = rootView.findViewById(id);
      if (btnVoiceDown == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.btn_voice_pause;
      TextView btnVoicePause = rootView.findViewById(id);
      if (btnVoicePause == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.byd_goto_action;
      TextView bydGotoAction = rootView.findViewById(id);
      if (bydGotoAction == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.byd_tips_switcher;
      TipsSwitcher bydTipsSwitcher = rootView.findViewById(id);
      if (bydTipsSwitcher == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.choose_voice_ll;
      LinearLayout chooseVoiceLl = rootView.findViewById(id);
      if (chooseVoiceLl == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.cur_voice;
      TextView curVoice = rootView.findViewById(id);
      if (curVoice == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.float_ll;
      LinearLayout floatLl = rootView.findViewById(id);
      if (floatLl == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.gps_mode_group;
      RadioGroup gpsModeGroup = rootView.findViewById(id);
      if (gpsModeGroup == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.gps_mode_ll;
      LinearLayout gpsModeLl = rootView.findViewById(id);
      if (gpsModeLl == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.gps_mode_one;
      RadioButton gpsModeOne = rootView.findViewById(id);
      if (gpsModeOne == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.gps_mode_two;
      RadioButton gpsModeTwo = rootView.findViewById(id);
      if (gpsModeTwo == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.icon_tip_close;
      ImageView iconTipClose = rootView.findViewById(id);
      if (iconTipClose == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.img_dianziyan;
      ImageView imgDianziyan = rootView.findViewById(id);
      if (imgDianziyan == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.img_safe;
      ImageView imgSafe = rootView.findViewById(id);
      if (imgSafe == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.info_tag;
      TextView infoTag = rootView.findViewById(id);
      if (infoTag == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.iv_ad;
      ImageView ivAd = rootView.findViewById(id);
      if (ivAd == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.iv_preview;
      ImageView ivPreview = rootView.findViewById(id);
      if (ivPreview == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.iv_switch_mute;
      ImageView ivSwitchMute = rootView.findViewById(id);
      if (ivSwitchMute == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.layout_level;
      LinearLayout layoutLevel = rootView.findViewById(id);
      if (layoutLevel == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.layout_volume;
      LinearLayout layoutVolume = rootView.findViewById(id);
      if (layoutVolume == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.ll_broadcast_settings;
      LinearLayout llBroadcastSettings = rootView.findViewById(id);
      if (llBroadcastSettings == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.ll_byd_tip;
      LinearLayout llBydTip = rootView.findViewById(id);
      if (llBydTip == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.permission_alert;
      TextView permissionAlert = rootView.findViewById(id);
      if (permissionAlert == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.rl_dianziyan;
      RelativeLayout rlDianziyan = rootView.findViewById(id);
      if (rlDianziyan == null) {
        break missingId;
      }

      // Declared as LinearLayout despite its rl prefix; the layout must hold a LinearLayout or a
      // subclass under this id for the cast to pass.
      id = com.mojoxing.light.R.id.rl_float_window_size;
      LinearLayout rlFloatWindowSize = rootView.findViewById(id);
      if (rlFloatWindowSize == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.rl_safe;
      RelativeLayout rlSafe = rootView.findViewById(id);
      if (rlSafe == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.screen_holder_ll;
      LinearLayout screenHolderLl = rootView.findViewById(id);
      if (screenHolderLl == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.screen_mode_group;
      RadioGroup screenModeGroup = rootView.findViewById(id);
      if (screenModeGroup == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.screen_mode_one;
      RadioButton screenModeOne = rootView.findViewById(id);
      if (screenModeOne == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.screen_mode_two;
      RadioButton screenModeTwo = rootView.findViewById(id);
      if (screenModeTwo == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.seekbar_volume;
      SeekBar seekbarVolume = rootView.findViewById(id);
      if (seekbarVolume == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.show_model_tv;
      TextView showModelTv = rootView.findViewById(id);
      if (showModelTv == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.text_holder;
      TextView textHolder = rootView.findViewById(id);
      if (textHolder == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_dianziyan_time;
      TextView tvDianziyanTime = rootView.findViewById(id);
      if (tvDianziyanTime == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_dianziyan_title;
      TextView tvDianziyanTitle = rootView.findViewById(id);
      if (tvDianziyanTitle == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_indicator;
      TextView tvIndicator = rootView.findViewById(id);
      if (tvIndicator == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_level_desc;
      TextView tvLevelDesc = rootView.findViewById(id);
      if (tvLevelDesc == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_safe_time;
      TextView tvSafeTime = rootView.findViewById(id);
      if (tvSafeTime == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_safe_title;
      TextView tvSafeTitle = rootView.findViewById(id);
      if (tvSafeTitle == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_status;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.tv_voice_desc;
      TextView tvVoiceDesc = rootView.findViewById(id);
      if (tvVoiceDesc == null) {
        break missingId;
      }

      // The last three ids are checked like the rest, so a layout lacking any of them makes bind
      // throw even though every earlier view was found.
      id = com.mojoxing.light.R.id.audio_track_text;
      TextView audioTrackText = rootView.findViewById(id);
      if (audioTrackText == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.click_counter_layout;
      LinearLayout clickCounterLayout = rootView.findViewById(id);
      if (clickCounterLayout == null) {
        break missingId;
      }

      id = com.mojoxing.light.R.id.hidden_settings_layout;
      LinearLayout hiddenSettingsLayout = rootView.findViewById(id);
      if (hiddenSettingsLayout == null) {
        break missingId;
      }

      // Unchecked cast of the root: if rootView is not a ScrollView, this throws
      // ClassCastException after all child lookups have already run.
      return new FragmentBroadcastSettingsBinding((ScrollView) rootView, alwayDisplayModel,
          arrowTag, btnAlwaysShow, btnAutoHide, btnDetailed, btnPlayMedia, btnPlayMediaLow,
          btnPlaySoundpool, btnScreenEight, btnScreenFive, btnScreenFour, btnScreenOne,
          btnScreenSeven, btnScreenSix, btnScreenThree, btnScreenTwo, btnShowCenter, btnShowLeft,
          btnSimple, btnVoiceAll, btnVoiceDown, btnVoicePause, bydGotoAction, bydTipsSwitcher,
          chooseVoiceLl, curVoice, floatLl, gpsModeGroup, gpsModeLl, gpsModeOne, gpsModeTwo,
          iconTipClose, imgDianziyan, imgSafe, infoTag, ivAd, ivPreview, ivSwitchMute, layoutLevel,
          layoutVolume, llBroadcastSettings, llBydTip, permissionAlert, rlDianziyan,
          rlFloatWindowSize, rlSafe, screenHolderLl, screenModeGroup, screenModeOne, screenModeTwo,
          seekbarVolume, showModelTv, textHolder, tvDianziyanTime, tvDianziyanTitle, tvIndicator,
          tvLevelDesc, tvSafeTime, tvSafeTitle, tvStatus, tvVoiceDesc, audioTrackText,
          clickCounterLayout, hiddenSettingsLayout);
    }
    // getResourceName turns the numeric id into its full name in package:type/entry form, so the
    // message shows the id's name, e.g. ending in id/tv_status, rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means no caller ever receives a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
