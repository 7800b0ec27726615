/*
 * Single-field holder for the upload address, read through getUrl.
 */
package com.aldanix.nav.bean;

/**
 * The address a file is PUT to. url is null until set.
 */
public class UploadUrlData {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
