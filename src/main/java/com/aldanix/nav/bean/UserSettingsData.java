/*
 * Models a settings payload as one outer object with nested static classes for voice, feature,
 * floating window, mix, theme, activity, feedback entries and score surveys. Every field is
 * private and reached through plain getters and setters that store and return references as given,
 * so lists and nested objects are shared with the caller rather than copied. Nested objects and
 * strings stay null until set, ints stay 0, and device_model_type alone starts as an empty string.
 */
package com.aldanix.nav.bean;

import java.util.List;

public class UserSettingsData {


  /**
   * Nested setting groups are null until set, so a chained read such as getVoice().getLevel()
   * throws NullPointerException when voice was never assigned.
   */
  private Voice voice;
  private Feature feature;
  private FloatWin float_win;
  private Mix mix;
  private Theme theme;
  /**
   * Holds ScoreSurvey entries, each carrying its own list of Feedback items; the feedback field
   * below is a separate top-level list of the same Feedback type.
   */
  private List<ScoreSurvey> issue;
  private String qq_qrcode;
  private String user_manual;
  private String contact_us;
  private String feedback_qrcode;
  private Active activity;
  private String h5_landing;
  private List<Feedback> feedback;
  private String h5_member_detail;
  /**
   * lane reads as 0 when never set.
   */
  private int lane;

    /**
     * The only field with a non-null default; setDevice_model_type can still replace it with null.
     */
    private String device_model_type = "";
  public Active getActivity() {
    return activity;
  }

  public String getContact_us() {
    return contact_us;
  }

  public String getDevice_model_type() {
    return device_model_type;
  }

  public Feature getFeature() {
    return feature;
  }

  public List<Feedback> getFeedback() {
    return feedback;
  }

  public String getFeedback_qrcode() {
    return feedback_qrcode;
  }

  public FloatWin getFloat_win() {
    return float_win;
  }

  public String getH5_landing() {
    return h5_landing;
  }

  public String getH5_member_detail() {
    return h5_member_detail;
  }

  public List<ScoreSurvey> getIssue() {
    return issue;
  }

  public int getLane() {
    return lane;
  }

  public Mix getMix() {
    return mix;
  }

  public String getQq_qrcode() {
    return qq_qrcode;
  }

  public Theme getTheme() {
    return theme;
  }

  public String getUser_manual() {
    return user_manual;
  }

  public Voice getVoice() {
    return voice;
  }

  public void setActivity(Active activity) {
    this.activity = activity;
  }

  public void setContact_us(String contact_us) {
    this.contact_us = contact_us;
  }

  public void setDevice_model_type(String device_model_type) {
    this.device_model_type = device_model_type;
  }

  public void setFeature(Feature feature) {
    this.feature = feature;
  }

  public void setFeedback(List<Feedback> feedback) {
    this.feedback = feedback;
  }

  public void setFeedback_qrcode(String feedback_qrcode) {
    this.feedback_qrcode = feedback_qrcode;
  }

  public void setFloat_win(FloatWin float_win) {
    this.float_win = float_win;
  }

  public void setH5_landing(String h5_landing) {
    this.h5_landing = h5_landing;
  }

  public void setH5_member_detail(String h5_member_detail) {
    this.h5_member_detail = h5_member_detail;
  }

  public void setIssue(List<ScoreSurvey> issue) {
    this.issue = issue;
  }

  public void setLane(int lane) {
    this.lane = lane;
  }

  public void setMix(Mix mix) {
    this.mix = mix;
  }

  public void setQq_qrcode(String qq_qrcode) {
    this.qq_qrcode = qq_qrcode;
  }

  public void setTheme(Theme theme) {
    this.theme = theme;
  }

  public void setUser_manual(String user_manual) {
    this.user_manual = user_manual;
  }

  public void setVoice(Voice voice) {
    this.voice = voice;
  }

  /**
   * Activity entry with an id, an image string and an open value stored as an int rather than a
   * boolean, so callers compare it against numbers.
   */
  public static class Active {

    private int id;
    private int open;
    private String img;

    public int getId() {
      return id;
    }

    public String getImg() {
      return img;
    }

    public int getOpen() {
      return open;
    }

    public void setId(int id) {
      this.id = id;
    }

    public void setImg(String img) {
      this.img = img;
    }

    public void setOpen(int open) {
      this.open = open;
    }
  }

  /**
   * Wraps a single int mode, 0 when unset.
   */
  public static class Feature {

    private int mode;

    public int getMode() {
      return mode;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }


  }

  /**
   * Floating-window settings: display and expand modes, separate float sizes for pt and ls, and
   * int values for distance, lane, green_wave, background, opacity and nav text.
   */
  public static class FloatWin {

    private int fw_display_mode;
    private int fw_expand_mode;
    private float pt_fw_size;
    private float ls_fw_size;
    private int show_distance;
    private int show_lane;
    private int green_wave;
    private int background;
    private int opacity;
    private int fw_nav_text;


    public int getBackground() {
      return background;
    }

    /**
     * Accessor names differ from field names here: getDisplayMode and setDisplayMode use
     * fw_display_mode, and getExpandMode and setExpandMode use fw_expand_mode, so searching for
     * getFw_display_mode finds nothing.
     */
    public int getDisplayMode() {
      return fw_display_mode;
    }

    public int getExpandMode() {
      return fw_expand_mode;
    }

    public int getFw_nav_text() {
      return fw_nav_text;
    }

    public float getLs_fw_size() {
      return ls_fw_size;
    }

    public int getOpacity() {
      return opacity;
    }

    public float getPt_fw_size() {
      return pt_fw_size;
    }

    public int getShow_distance() {
      return show_distance;
    }

    public int getShow_lane() {
      return show_lane;
    }

    /**
     * Returns green_wave; this getter and setShow_lvbo are the only access to that field, under a
     * different name.
     */
    public int getShow_lvbo() {
      return green_wave;
    }

    public void setBackground(int background) {
      this.background = background;
    }

    public void setDisplayMode(int fw_display_mode) {
      this.fw_display_mode = fw_display_mode;
    }

    public void setExpandMode(int fw_expand_mode) {
      this.fw_expand_mode = fw_expand_mode;
    }

    public void setFw_nav_text(int fw_nav_text) {
      this.fw_nav_text = fw_nav_text;
    }

    public void setLs_fw_size(float ls_fw_size) {
      this.ls_fw_size = ls_fw_size;
    }

    public void setOpacity(int opacity) {
      this.opacity = opacity;
    }

    public void setPt_fw_size(float pt_fw_size) {
      this.pt_fw_size = pt_fw_size;
    }

    public void setShow_distance(int show_distance) {
      this.show_distance = show_distance;
    }

    public void setShow_lane(int show_lane) {
      this.show_lane = show_lane;
    }

    public void setShow_lvbo(int show_lvbo) {
      green_wave = show_lvbo;
    }
  }

  /**
   * Wraps a single int level, 0 when unset.
   */
  public static class Mix {

    private int level;

    public int getLevel() {
      return level;
    }

    public void setLevel(int level) {
      this.level = level;
    }


  }

  /**
   * Same shape as Feature: a single int mode.
   */
  public static class Theme {

    private int mode;

    public int getMode() {
      return mode;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }


  }

  /**
   * Voice settings held as eight ints, all 0 until set; none is range-checked, so a negative
   * volume, for example, is stored as given.
   */
  public static class Voice {

    private int level;
    private int electronic_eye_broadcast;
    private int player_type;
    private int safety_reminder;
    private int mute;
    private int volume;
    private int api_level;
    private int track;

    public int getApi_level() {
      return api_level;
    }

    public int getElectronic_eye_broadcast() {
      return electronic_eye_broadcast;
    }

    public int getLevel() {
      return level;
    }

    public int getMute() {
      return mute;
    }

    public int getPlayer_type() {
      return player_type;
    }

    public int getSafety_reminder() {
      return safety_reminder;
    }

    public int getTrack() {
      return track;
    }

    public int getVolume() {
      return volume;
    }

    public void setApi_level(int api_level) {
      this.api_level = api_level;
    }

    public void setElectronic_eye_broadcast(int electronic_eye_broadcast) {
      this.electronic_eye_broadcast = electronic_eye_broadcast;
    }

    public void setLevel(int level) {
      this.level = level;
    }

    public void setMute(int mute) {
      this.mute = mute;
    }

    public void setPlayer_type(int player_type) {
      this.player_type = player_type;
    }

    public void setSafety_reminder(int safety_reminder) {
      this.safety_reminder = safety_reminder;
    }

    public void setTrack(int track) {
      this.track = track;
    }

    public void setVolume(int volume) {
      this.volume = volume;
    }
  }

  /**
   * A pair of a String key and an int value, used both by the top-level feedback list and inside
   * each ScoreSurvey.
   */
  public static class Feedback {

    private int value;
    private String key;

    public String getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public void setValue(int value) {
      this.value = value;
    }


  }

  /**
   * One survey entry: two tip strings, a list of Integer scores and a list of Feedback items; both
   * lists may be null and are returned exactly as stored.
   */
  public static class ScoreSurvey {

    private String tips;
    private String text_tips;
    /**
     * Elements are boxed Integer values, so unboxing a null element to int throws
     * NullPointerException.
     */
    private List<Integer> score;
    private List<Feedback> survey;

      public List<Integer> getScore() {
          return score;
      }

      public List<Feedback> getSurvey() {
      return survey;
    }

    public String getText_tips() {
      return text_tips;
    }

    public String getTips() {
      return tips;
    }

      public void setScore(List<Integer> score) {
          this.score = score;
      }

      public void setSurvey(List<Feedback> survey) {
      this.survey = survey;
    }

    public void setText_tips(String text_tips) {
      this.text_tips = text_tips;
    }

    public void setTips(String tips) {
      this.tips = tips;
    }

  }
}
