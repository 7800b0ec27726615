/*
 * Mutable pair of integer coordinates; the no-argument constructor leaves both at 0.
 */
package com.aldanix.light.bean;

/**
 * A route point, in the same integer units as nativeUpdateGeoPos (degrees x 1e6).
 */
public class LLPoint {
    public int lon; // 经度
    public int lat; // 纬度

    public LLPoint() {
    }

    public LLPoint(int lon, int lat) {
        super();
        this.lon = lon;
        this.lat = lat;
    }
}
