/*
 * Carries seven public fields for one activity entry: a state code, an int id, a key, a URL, two
 * content strings and a qrcode string. Each field has a plain getter and setter that neither
 * checks nor converts values, and public access lets callers skip them entirely.
 */
package com.aldanix.nav.bean;

public class ActiveData {
  public int state;
  public String activity_url;
  public String content1;
  public String content2;
  public int id;
  public String key;
  public String qrcode;

  public String getActivity_url() {
    return activity_url;
  }

  public String getContent1() {
    return content1;
  }

  public String getContent2() {
    return content2;
  }

  public int getId() {
    return id;
  }

  public String getKey() {
    return key;
  }

  public String getQrcode() {
    return qrcode;
  }

  public int getState() {
    return state;
  }

  public void setActivity_url(String activity_url) {
    this.activity_url = activity_url;
  }

  public void setContent1(String content1) {
    this.content1 = content1;
  }

  public void setContent2(String content2) {
    this.content2 = content2;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setQrcode(String qrcode) {
    this.qrcode = qrcode;
  }

  public void setState(int state) {
    this.state = state;
  }
}
