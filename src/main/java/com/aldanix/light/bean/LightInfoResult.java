/*
 * Holds a status code and the array of crossings ahead, stored as given; the no-argument
 * constructor gives status 0 and a null array, so readers must check for null.
 */
package com.aldanix.light.bean;

/**
 * crossTlis holds the crossings ahead, nearest first; readers use element 0 only.
 */
public class LightInfoResult {
    public int status; // 状态
    public CrossTli[] crossTlis; // 前方路口

    public LightInfoResult() {
        status = 0;
        crossTlis = null;
    }

    public LightInfoResult(int status, CrossTli[] crossTlis) {
        super();
        this.status = status;
        this.crossTlis = crossTlis;
    }
}
