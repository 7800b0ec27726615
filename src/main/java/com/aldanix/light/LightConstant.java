package com.aldanix.light;

/**
 * These int codes are shared with code outside this class, so changing a value changes the meaning
 * of any value already stored or passed.
 */
public class LightConstant {

    public static final int COORD_TYPE_GCJ02 = 0; // GCJ02坐标
    public static final int COORD_TYPE_WGS84 = 1; // WGS84坐标
    public static final int COORD_TYPE_BD09 = 2; // BD09坐标

    public static final int RET_SUCCESS = 0; // success
    public static final int RET_UNKNOWN = 1; // default error
    public static final int RET_NOT_INIT = 2; // module uninit
    public static final int RET_AK_SK_INVALID = 3; // ak sk invalid
    public static final int RET_QPS_TOO_HIGH = 4; // qps too high
    public static final int RET_QUOTA_EXCEEDED = 5; // quota exceeded
    public static final int RET_NETWORK_ERROR = 6; // network error
    public static final int RET_PARAM_ERROR = 7; // param error
    public static final int RET_GPS_MATCH_ERROR = 8; // gps match error
    public static final int RET_DEVICE_NOT_ACTIVATED = 9; // device not activated
    public static final int RET_DEVICE_DUPLICATED = 10; // device has already activated

    /**
     * For light states and flow directions, 0 means none. For lane types, 0 is a real value
     * (straight), and "no lane type" is 19.
     */
    public static final int LIGHT_STATE_NONE = 0; // 灯相为空
    public static final int LIGHT_STATE_RED = 1; // 红灯
    public static final int LIGHT_STATE_GREEN = 2; // 绿灯
    public static final int LIGHT_STATE_YELLOW = 3; // 黄灯
    public static final int LIGHT_STATE_FLASH_YELLOW = 4; // 闪黄灯

    public static final int FLOW_DIR_NONE = 0; // 车流向方向：无
    public static final int FLOW_DIR_LEFT = 1; // 左
    public static final int FLOW_DIR_STRAIGHT = 2; // 直
    public static final int FLOW_DIR_RIGHT = 3; // 右
    public static final int FLOW_DIR_UTURN = 4; // uturn

    /**
     * Lane types run without gaps from 0 to 21.
     */
    public static final int LANETYPE_STRAIGHT = 0; // 车道类型：直
    public static final int LANETYPE_LEFT = 1; // 车道类型：左
    public static final int LANETYPE_STRAIGHT_LEFT = 2;//车道类型:直左
    public static final int LANETYPE_RIGHT = 3;//车道类型:右
    public static final int LANETYPE_STRAIGHT_RIGHT = 4;//车道类型:直右
    public static final int LANETYPE_UTURN = 5;//车道类型:掉头
    public static final int LANETYPE_LEFT_RIGHT = 6;//车道类型:左右
    public static final int LANETYPE_STRAIGHT_LEFT_RIGHT = 7;//车道类型:直左右
    public static final int LANETYPE_RIGHTUTURN = 8;//车道类型:右掉头
    public static final int LANETYPE_STRAIGHT_UTURN = 9;//车道类型:直掉头
    public static final int LANETYPE_STRAIGHT_RIGHTUTURN = 10;//车道类型:直右掉头
    public static final int LANETYPE_LEFT_UTURN = 11;//车道类型:左掉头
    public static final int LANETYPE_RIGHT_RIGHTUTURN = 12;//车道类型:右右掉头
    public static final int LANETYPE_STRAIGHT_LEFT_UTURN = 13;//车道类型:直左掉头
    public static final int LANETYPE_RIGHT_UTURN = 14;//车道类型:右掉头
    public static final int LANETYPE_LEFT_RIGHT_UTURN = 15;//车道类型:左右掉头
    public static final int LANETYPE_STRAIGHT_RIGHT_UTURN = 16;//车道类型:直右掉头
    public static final int LANETYPE_LEFT_RIGHTUTURN = 17;//车道类型:左右掉头
    public static final int LANETYPE_BUS = 18;//车道类型:公交
    public static final int LANETYPE_EMPTY = 19;//车道类型:无
    public static final int LANETYPE_VARIABLE = 20;//车道类型:可变导航
    public static final int LANETYPE_TIDAL = 21;//车道类型:潮汐车道

    /**
     * Camera codes start at 1, so 0 is never a camera code. Only 6 of the 32 slots are defined.
     */
    public static final int CAMERA_FIXED_SPEED = 1; // 定点测速
    public static final int CAMERA_INTERVAL_SPEED_START = 2; // 区间测速起点
    public static final int CAMERA_INTERVAL_SPEED_END = 3; // 区间测速终点
    public static final int CAMERA_SHOULDER_LANE = 4; // 监控路肩行驶
    public static final int CAMERA_BICYCLE_LANE = 5; // 监控非机动车道行驶
    public static final int CAMERA_ETC_GANTRY = 6; // 电子稽查门架

    /**
     * Cameras use 1..32 and traffic signs use 33..128. The ranges do not overlap, so the range
     * alone tells which family a type value belongs to.
     */
    public static final int CAMERA_MIN_VALUE = 1; // 最小
    public static final int CAMERA_MAX_VALUE = 32; // 最大


    /**
     * The defined sign codes, 33 and 34, sit at the bottom of the 33..128 range.
     */
    public static final int TRAFFICSIGN_SPEED_LIMIT = 33;//交通事件:限速
    public static final int TRAFFICSIGN_HIGH_ACCIDENT_AREA = 34;//交通事件:事故多发地


    public static final int TRAFFICSIGN_MIN_VALUE = 33; // 最小

    public static final int TRAFFICSIGN_MAX_VALUE = 128; // 最大

}
