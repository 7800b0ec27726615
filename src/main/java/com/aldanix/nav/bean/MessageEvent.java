/*
 * Wraps one final message string, set only through the constructor.
 */
package com.aldanix.nav.bean;

public class MessageEvent {

  public MessageEvent(String message) {
    this.message = message;
  }

  public final String message;
}
