package com.aldanix.light;

import com.aldanix.light.bean.GWInfoResult;
import com.aldanix.light.bean.GuideInfoResult;
import com.aldanix.light.bean.IntervalInfoResult;
import com.aldanix.light.bean.LLPoint;
import com.aldanix.light.bean.LightInfoResult;

/**
 * Every native method is synchronized on the instance, so native calls through one instance never
 * overlap. getInstance locks the class instead, which is a separate lock.
 */
public class LightHandler {

    private static final String TAG = "LightHandler";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static LightHandler lightHandler = null;

    static {
        // The native library loads when the class is initialized, before any instance exists. If
        // it is missing, UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("light");
    }

    /**
     * 获取单一实例
     *
     * @return LightHandler
     */
    public synchronized static LightHandler getInstance() {
        // The check runs under the class lock, so concurrent first calls still create only one
        // instance.
        if (lightHandler == null) {
            lightHandler = new LightHandler();
        }
        return lightHandler;
    }

    /**
     * 版本
     *
     * @return
     */
    public synchronized native String nativeGetVersion();

    /**
     * 初始化
     *
     * @param dataDir
     * @param handle
     * @param coordType
     * @param apiKey
     * @return
     */
    public synchronized native boolean nativeInit(String dataDir, long handle,
                                                  int coordType, String apiKey);

    /**
     * 设置路径
     *
     * @param points
     * @param len
     * @return
     */
    public synchronized native boolean nativeSetRoute(LLPoint[] points, int len);

    /**
     * 位置更新
     *
     * @param timestamp
     * @param lon
     * @param lat
     * @param speed
     * @param angle
     * @param accuracy
     * @param altitude
     * @return
     */
    public synchronized native boolean nativeUpdateGeoPos(long timestamp,
                                                          int lon, int lat, int speed, int angle, int accuracy,
                                                          int altitude);

    /**
     * 释放
     */
    public synchronized native void nativeDestroy();

    /**
     * 取引导相位信息
     *
     * @return
     */
    public synchronized native LightInfoResult nativeGetLightInfo();

    /**
     * 取绿波带信息
     *
     * @return
     */
    public synchronized native GWInfoResult nativeGetGWInfo();

    /**
     * 取区间测速信息
     *
     * @return
     */
    public synchronized native IntervalInfoResult nativeGetIntervalInfo();

    /**
     * 取路口电子眼附近语音
     *
     * @return
     */
    public synchronized native GuideInfoResult nativeGetGuideInfo();

    /**
     * 设置配置信息
     *
     * @return
     */
    public synchronized native boolean nativeSetJsonCfg(String jsonCfg);

}
