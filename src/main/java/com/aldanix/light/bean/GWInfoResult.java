/*
 * Green-wave result returned by LightHandler.nativeGetGWInfo: status, band ID, crossing count and
 * first index, speed range, crossings getting green, and two names. The no-argument constructor
 * gives zeros and empty names, never null; the other copies its arguments unchanged.
 */
package com.aldanix.light.bean;

public class GWInfoResult {
    public int status; // 状态
    public int gwId; // 绿波带ID
    public int crossCnt; // 路口数量
    public int crossIdx; // 第一个路口索引
    public int minSpeed; // 最小速度
    public int maxSpeed; // 最大速度
    public int greenCnt; // 获得绿灯的路口数量
    public String gwName; // 绿波带名称
    public String gwOrgName; // 绿波带所属机构名称

    public GWInfoResult() {
        status = 0;
        gwId = 0;
        crossCnt = 0;
        crossIdx = 0;
        minSpeed = 0;
        maxSpeed = 0;
        greenCnt = 0;
        gwName = "";
        gwOrgName = "";
    }

    public GWInfoResult(int status, int gwId, int crossCnt, int crossIdx,
                        int minSpeed, int maxSpeed, int greenCnt, String gwName, String gwOrgName) {
        super();
        this.status = status;
        this.gwId = gwId;
        this.crossCnt = crossCnt;
        this.crossIdx = crossIdx;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.greenCnt = greenCnt;
        this.gwName = gwName;
        this.gwOrgName = gwOrgName;
    }
}
