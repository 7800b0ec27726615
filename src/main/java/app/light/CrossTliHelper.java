/*
 * Null-tolerant checks on the light engine's result and on a single crossing, so callers can read
 * crossTlis[0], its phases, events and lanes without their own null and length tests.
 */
package app.light;

import com.aldanix.light.bean.CrossTli;
import com.aldanix.light.bean.LightInfoResult;
import com.aldanix.light.bean.LightPhase;

/**
 * 路口信息（CrossTli）的判断。Only the first crossing of a LightInfoResult is looked at.
 */
public class CrossTliHelper {

    /** 结果中有前方路口（crossTlis[0] 可用） */
    public static boolean hasCrossingAhead(LightInfoResult info) {
        return info != null && info.crossTlis != null && info.crossTlis.length > 0 && info.crossTlis[0] != null;
    }

    /** 前方路口有亮着的灯相 */
    public static boolean hasActivePhaseFromInfo(LightInfoResult info) {
        // Null phases count as no active phase; a curState above 0 counts as lit, and 0 or a
        // negative value counts as not lit.
        if (!hasCrossingAhead(info) || info.crossTlis[0].phases == null) {
            return false;
        }
        for (LightPhase phase : info.crossTlis[0].phases) {
            if (phase != null && phase.curState > 0) {
                return true;
            }
        }
        return false;
    }

    /** 路口有电子眼或交通事件要提示 */
    public static boolean shouldAlert(CrossTli crossTli) {
        return crossTli != null && crossTli.events != null && crossTli.events.length > 0;
    }

    /** 车道类型（guidelane 本身），没有时为 null */
    public static int[] getLaneIds(CrossTli crossTli) {
        // Returns the field itself, so callers that write to the array change the crossing's data.
        return crossTli == null ? null : crossTli.guidelane;
    }

    /** 车道类型，没有时为空数组 */
    public static int[] getGuideLanes(CrossTli crossTli) {
        // Unlike getLaneIds this never returns null, so callers can loop directly; each call on a
        // missing array makes a new empty array.
        return crossTli == null || crossTli.guidelane == null ? new int[0] : crossTli.guidelane;
    }
}
