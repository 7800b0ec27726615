/*
 * Mutable holder for five int values; callers read and write the public fields directly, either
 * after a zeroing constructor or after one that sets all five.
 */
package com.aldanix.light.bean;

public class VipInfoResult {
    public int status;
    public int vipType;
    public int segNum;
    public int lightFreeMin;
    public int lightUsedMin;

    /**
     * The explicit zeroes match Java's default int values.
     */
    public VipInfoResult() {
        status = 0;
        vipType = 0;
        segNum = 0;
        lightFreeMin = 0;
        lightUsedMin = 0;
    }

    /**
     * All parameters are int, so swapped arguments still compile; pass them in field order.
     */
    public VipInfoResult(int status, int vipType, int segNum, int lightFreeMin, int lightUsedMin) {
        this.status = status;
        this.vipType = vipType;
        this.segNum = segNum;
        this.lightFreeMin = lightFreeMin;
        this.lightUsedMin = lightUsedMin;
    }
}
