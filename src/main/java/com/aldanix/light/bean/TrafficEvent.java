/*
 * One event listed in CrossTli.events: position, type, distance from the crossing, speed limit and
 * intervalLen. The no-argument constructor leaves every field at 0.
 */
package com.aldanix.light.bean;

public class TrafficEvent {

    public int lon; // 经度
    public int lat; // 纬度
    public int type; // 类型
    public int dist; // 距离路口距离
    public int spdLimit; // 当前限速
    public int intervalLen;

    public TrafficEvent() {
    }

    public TrafficEvent(int lon, int lat, int type, int dist,
                        int spdLimit, int intervalLen) {
        super();
        this.lon = lon;
        this.lat = lat;
        this.type = type;
        this.dist = dist;
        this.spdLimit = spdLimit;
        this.intervalLen = intervalLen;
    }
}
