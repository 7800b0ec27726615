/*
 * Holds a single Authorization string, null until set through setAuthorization.
 */
package com.aldanix.nav.bean;

public class UserInitData {

  private String Authorization;

  public String getAuthorization() {
    return Authorization;
  }

  public void setAuthorization(String authorization) {
    Authorization = authorization;
  }
}
