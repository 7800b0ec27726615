/*
 * Carries a login state, an Authorization string and a device id, with constants naming the state
 * values 0, 1 and 2. setState accepts any int, so a value outside these constants is stored as
 * given.
 */
package com.aldanix.nav.bean;

public class WechatLoginStateData {
  public static final int STATE_LOGIN_PENDING = 0;
  public static final int STATE_LOGIN_SUCCESS = 1;
  public static final int STATE_LOGIN_NOT_MATCH = 2;
  private int state;
  private String Authorization;
  private String device_id;

  public String getAuthorization() {
    return Authorization;
  }

  public String getDevice_id() {
    return device_id;
  }

  public int getState() {
    return state;
  }

  public void setAuthorization(String authorization) {
    Authorization = authorization;
  }

  public void setDevice_id(String device_id) {
    this.device_id = device_id;
  }

  public void setState(int state) {
    this.state = state;
  }
}
