/*
 * Two strings from the QR login request: the picture to decode and show, and the state value sent
 * back when polling.
 */
package com.aldanix.nav.bean;

/**
 * A WeChat QR code: image is the picture as Base64 (optionally with a data URI prefix), state the
 * ticket polled for the scan result.
 */
public class WechatQrData {
    private String image;
    private String state;

    public String getImage() {
        return image;
    }

    public String getState() {
        return state;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setState(String state) {
        this.state = state;
    }
}
