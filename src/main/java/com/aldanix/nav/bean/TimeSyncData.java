/*
 * Three epoch-second values: multiply by 1000 before comparing with millisecond clocks, so 60
 * seconds becomes 60,000 ms, and treat 0 as missing rather than as the epoch.
 */
package com.aldanix.nav.bean;

/**
 * Server time, and sunrise/sunset for the location sent, all in seconds since the epoch. Values
 * are 0 when the server did not send them.
 */
public class TimeSyncData {
    private long time;
    private long sunrise;
    private long sunset;

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public long getTime() {
        return time;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
