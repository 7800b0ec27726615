/*
 * Public, mutable holder for one intersection ahead: position, approach angle, type, distance,
 * speed limit, light phases, guidance lanes and nearby events. The no-argument constructor leaves
 * ints at 0 and arrays null; the other assigns each argument as given, arrays included.
 */
package com.aldanix.light.bean;

public class CrossTli {
    public int lon; // 路口经度
    public int lat; // 路口纬度
    public int inAngle; // 来向
    public int lightType; // 路口类型
    public int dist; // 当前位置到路口距离
    public int spdLimit; // 当前限速
    public int userPref; // 车辆行驶权重
    public LightPhase[] phases; // 相位信息
    public int[] guidelane; // 导航路线
    public TrafficEvent[] events; // 事件信息

    public CrossTli() {
    }

    public CrossTli(int lon, int lat, int inAngle, int lightType, int dist,int spdLimit,
                    int userPref, LightPhase[] phases, int[] guidelane, TrafficEvent[] events) {
        super();
        this.lon = lon;
        this.lat = lat;
        this.inAngle = inAngle;
        this.lightType = lightType;
        this.dist = dist;
        this.spdLimit=spdLimit;
        this.userPref = userPref;
        this.phases = phases;
        this.guidelane = guidelane;
        this.events = events;
    }
}
