/*
 * Timing of one light phase for one traffic-flow direction: the state now and when it ends, then
 * the next state and when that ends.
 */
package com.aldanix.light.bean;

/**
 * States are LightConstant.LIGHT_STATE_*, flowDir is LightConstant.FLOW_DIR_*. End times are
 * epoch milliseconds; 0 means no end time (no countdown).
 */
public class LightPhase {
    public int flowDir; // 车流方向
    public int curState; // 当前灯态
    public long curEndTime; // 当前灯态结束时间
    public int nextState; // 下一灯态
    public long nextEndTime; // 下一灯态结束时间

    /**
     * Leaves every field at 0, so both end times read as no countdown.
     */
    public LightPhase() {
    }

    public LightPhase(int flowDir, int curState, long curEndTime, int nextState, long nextEndTime) {
        super();
        this.flowDir = flowDir;
        this.curState = curState;
        this.curEndTime = curEndTime;
        this.nextState = nextState;
        this.nextEndTime = nextEndTime;
    }
}
