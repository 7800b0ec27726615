/*
 * Maps integer lane types to icon resources and lays them out in a container. In that container,
 * ImageView children show lanes and the other children act as separators between them. The
 * singleton also carries the current lane number, an active flag and the current crossing for
 * callers.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mojoxing.light.R;
import com.aldanix.light.bean.CrossTli;

import java.util.ArrayList;
import java.util.List;

public class LaneIconHelper {
    public static LaneIconHelper instance;
    public int lane = 0;
    public boolean active = false;

    public static LaneIconHelper getInstance() {
        if (instance == null) {
            instance = new LaneIconHelper();
        }
        return instance;
    }

    public void updateLaneIcons(ViewGroup parentView, int[] laneTypes) {
        int laneIndex = 0;
        List<View> shownViews = new ArrayList<>();
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View child = parentView.getChildAt(i);
            if (child instanceof ImageView) {
                if (laneIndex < laneTypes.length) {
                    child.setVisibility(View.VISIBLE);
                    ((ImageView) child).setImageResource(getLaneIconRes(laneTypes[laneIndex]));
                    laneIndex++;
                    shownViews.add(child);
                    continue;
                }
            } else {//不是imageview
                View left = null;
                View right = null;
                if (i > 0) {
                    left = parentView.getChildAt(i - 1);
                }
                if (i + 1 < parentView.getChildCount()) {
                    right = parentView.getChildAt(i + 1);
                }
                // Only the left neighbour's visibility is checked because it has already been set
                // in this pass; the right one has not been updated yet.
                if (left instanceof ImageView && right instanceof ImageView && left.getVisibility() == View.VISIBLE) {
                    child.setVisibility(View.VISIBLE);
                    shownViews.add(child);
                    continue;
                }
            }
            child.setVisibility(View.GONE);
        }
        // 最后一个显示的若是分隔视图则隐藏
        if (!shownViews.isEmpty()) {

            if (!(shownViews.get(shownViews.size() - 1) instanceof ImageView)) {
                shownViews.get(shownViews.size() - 1).setVisibility(View.GONE);
            }
        }
        shownViews.clear();
    }


    /**
     * Nine lanes, which getLaneIconRes turns into left_back, left, five straight and two
     * icon_lane_rihgt icons.
     */
    public int[] defaultLaneIcons() {
        return new int[]{11, 1, 0, 0, 0, 0, 0, 3, 3};
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public int getLane() {
        return lane;
    }

    public int resetLane() {
        lane = 0;
        return lane;
    }

    /**
     * Types 0 to 21 each have a case; any other value, including negatives, falls back to the
     * straight icon, the same as type 0.
     */
    public int getLaneIconRes(int laneType) {
        int icon = R.mipmap.icon_lane_straight;
        switch (laneType) {
            case 0:
                icon = R.mipmap.icon_lane_straight;
                break;
            case 18:
                icon = R.mipmap.icon_lane_bus;
                break;
            case 20:
                icon = R.mipmap.icon_lane_kebian;
                break;
            case 21:
                icon = R.mipmap.icon_lane_chaoxi;
                break;
            case 11:
                icon = R.mipmap.icon_lane_left_back;
                break;
            case 19:
                icon = R.mipmap.icon_lane_empty;
                break;
            case 1:
                icon = R.mipmap.icon_lane_left;
                break;
            case 2:
                icon = R.mipmap.icon_lane_straight_left;
                break;
            case 3:
                icon = R.mipmap.icon_lane_rihgt;
                break;
            case 4:
                icon = R.mipmap.icon_lane_straight_right;
                break;
            case 5:
                icon = R.mipmap.icon_lane_leftback;
                break;
            case 6:
                icon = R.mipmap.icon_lane_left_right;
                break;
            case 7:
                icon = R.mipmap.icon_lane_straight_left_right;
                break;
            case 8:
                icon = R.mipmap.icon_lane_rightback;
                break;
            case 9:
                icon = R.mipmap.icon_lane_straight_back;
                break;
            case 10:
                icon = R.mipmap.icon_lane_straight_rightback;
                break;
            case 12:
                icon = R.mipmap.icon_lane_right_rightback;
                break;
            case 13:
                icon = R.mipmap.icon_lane_straight_left_back;
                break;
            case 14:
                icon = R.mipmap.icon_lane_right_back;
                break;
            case 15:
                icon = R.mipmap.icon_lane_left_right_back;
                break;
            case 16:
                icon = R.mipmap.icon_lane_straight_right_back;
                break;
            case 17:
                icon = R.mipmap.icon_lane_left_rightback;
                break;
        }
        return icon;
    }

    public CrossTli currentCross = null;
}
