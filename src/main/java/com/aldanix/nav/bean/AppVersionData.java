/*
 * Holds the server's version answer behind getters and setters; nothing here checks the values, so
 * callers must cope with a null version, url or content, and update_flag is kept as a string.
 */
package com.aldanix.nav.bean;

/**
 * The server's latest version. A blank url means there is no update; forceUpgrage 1 makes the
 * update mandatory. content may hold escaped "\n" line breaks.
 */
public class AppVersionData {
    private String version;
    private String url;
    private String content;
    /**
     * Defaults to 0 when never set, so an update stays optional unless the value 1 arrives.
     */
    private int forceUpgrage;
    private String update_flag;

    public String getContent() {
        return content;
    }

    public int getForceUpgrage() {
        return forceUpgrage;
    }

    public String getUpdate_flag() {
        return update_flag;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setForceUpgrage(int forceUpgrage) {
        this.forceUpgrage = forceUpgrage;
    }

    public void setUpdate_flag(String update_flag) {
        this.update_flag = update_flag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
