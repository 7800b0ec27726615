/*
 * Returned by LightHandler.nativeGetGuideInfo: a status, a guidance state and text to speak. The
 * default constructor gives zeros and an empty message rather than null.
 */
package com.aldanix.light.bean;

public class GuideInfoResult {
    public int status; // 状态
    public int guideState; // 引导状态
    public String ttsMsg; // 播报内容

    public GuideInfoResult() {
        status = 0;
        guideState = 0;
        ttsMsg = "";
    }

    public GuideInfoResult(int status, int guideState, String ttsMsg) {
        super();
        this.status = status;
        this.guideState = guideState;
        this.ttsMsg = ttsMsg;
    }
}
