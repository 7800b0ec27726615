/*
 * Interval-speed result returned by LightHandler.nativeGetIntervalInfo: status, road limit, zone
 * length, and distance and seconds travelled. The field initializers already give 0, so the
 * no-argument constructor's assignments change nothing.
 */
package com.aldanix.light.bean;

public class IntervalInfoResult {
    public int status = 0; // 状态
    public int spdLimit = 0; // 道路限速
    public int intervalLen = 0; // 区间测速总长度
    public int trajLen = 0; // 行驶距离
    public int trajSecs = 0; // 行驶时间

    public IntervalInfoResult() {
        status = 0;
        spdLimit = 0;
        intervalLen = 0;
        trajLen = 0;
        trajSecs = 0;
    }

    public IntervalInfoResult(int status, int spdLimit, int intervalLen,
                              int trajLen, int trajSecs) {
        super();
        this.status = status;
        this.spdLimit = spdLimit;
        this.intervalLen = intervalLen;
        this.trajLen = trajLen;
        this.trajSecs = trajSecs;
    }
}
