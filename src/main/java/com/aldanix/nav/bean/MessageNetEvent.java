/*
 * Wraps one final message string, assigned once in the constructor.
 */
package com.aldanix.nav.bean;

public class MessageNetEvent {

    public MessageNetEvent(String message) {
        this.message = message;
    }

    public final String message;
}
