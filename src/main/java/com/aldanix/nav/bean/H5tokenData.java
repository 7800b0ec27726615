/*
 * Pairs a token string with an int expire_time; both are public and also reachable through plain
 * getters and setters, and no expiry check is made here.
 */
package com.aldanix.nav.bean;

public class H5tokenData {

    public int expire_time;
    public String token;

    public int getExpire_time() {
        return expire_time;
    }

    public String getToken() {
        return token;
    }

    public void setExpire_time(int expire_time) {
        this.expire_time = expire_time;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
