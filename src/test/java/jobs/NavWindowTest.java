/*
 * Puts the app in its running state before each test and drives a GPS fix toward crossing B to
 * check the nav bar window. The checks cover distance, countdown and speed, the VIP-only lane and
 * icon rows, the guide window taking over on an engine error, tap and long-press lock, dragging
 * with its saved position, and the theme switch on the car with its theme manager. Views are
 * looked up inside the floating window's content view. After each test the engine is stopped and
 * both shared windows are reset, so nothing carries into the next test.
 */
package jobs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldanix.light.bean.LightInfoResult;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.http.ApiResponse;
import com.mojoxing.light.R;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.aldanix.nav.receiver.NezaThemeReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import app.api.ApiCallback;
import app.api.NavApi;
import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.guide.WindowUtil;
import app.light.LightController;
import app.util.SpHelper;
import app.util.UserSettingsManager;
import app.util.CarTypeUtil;
import app.util.ThemeUtil;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nav bar window over the crossing ahead, its VIP parts, errors, tap, lock and drag. */
public class NavWindowTest extends AppTestCase {

    @Before
    public void drive() throws Exception {
        startWithWindows();
    }

    @After
    public void stopEngine() {
        LightController.stopSdk();
        NavWindow.getInstance().reset();
        GuideWindow.getInstance().hide();
    }

    View bar(int id) {
        return NavWindow.floatWindow.getContentView().findViewById(id);
    }

    void approachCrossingB() {
        // The fix is just north of crossing B's latitude, heading 92 at 40; 600 ms is enough for
        // the bar to show.
        gps(114.052000, 22.540100, 92, 40);
        idle(600);
        assertTrue(NavWindow.getInstance().isNavBarShowing());
    }

    @Test
    public void theCrossingAheadShowsDistanceCountdownAndSpeed() {
        approachCrossingB();
        // For this fix the distance text is exactly 308.
        assertEquals("308", ((TextView) bar(R.id.tv_distance)).getText().toString());
        String seconds = ((TextView) bar(R.id.tv_straight_light_seconds)).getText().toString();
        // The countdown changes with time, so only its form, digits only, is checked.
        assertTrue(seconds, seconds.matches("\\d+"));
        // The speed text may trail the fix, so it is awaited rather than read at once.
        waitFor("speed shown", () -> "43".equals(((TextView) bar(R.id.tv_only)).getText().toString()));
        // Not VIP: no lanes, no limit or camera icons.
        assertEquals(View.GONE, bar(R.id.lane_ll).getVisibility());
        assertEquals(View.GONE, bar(R.id.img_ll).getVisibility());
    }

    @Test
    public void lanesAndLimitIconsForVip() throws Exception {
        // A VIP who turned the lanes on (the float window style page submits it).
        server.setVip("wx_test", 30);
        // The account's settings as the login fetches them (the e-eye broadcast is on by default).
        WindowUtil.fetchUserSettings();
        // The e-eye broadcast flag is on by default for the account, so its reaching 1 marks the
        // fetch as done.
        waitFor("settings fetched", () -> UserSettingsManager.getInstance().getSettings().getVoice().getElectronic_eye_broadcast() == 1);
        UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
        settings.getFloat_win().setShow_lane(1);
        AtomicBoolean stored = new AtomicBoolean();
        // Only success sets the flag, so a failed submit makes the wait below time out.
        NavApi.getInstance().submitSettings(settings, new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                stored.set(true);
            }

            @Override
            public void onFailure(String error) {
            }
        });
        waitFor("lane setting stored", stored::get);
        // Pulls the stored lane setting and the VIP state from the server before the next fix
        // reaches the window.
        WindowUtil.refreshServerData();
        gps(114.052000, 22.540100, 92, 40);
        // floatWindow is null-checked first, because the window may still be building while the
        // condition is polled.
        waitFor("VIP parts", () -> NavWindow.floatWindow != null && NavWindow.getInstance().isNavBarShowing()
                && bar(R.id.img_ll).getVisibility() == View.VISIBLE && bar(R.id.lane_ll).getVisibility() == View.VISIBLE);
        ViewGroup lanes = (ViewGroup) bar(R.id.lane_ll);
        int shown = 0;
        // Counts only visible ImageView children, leaving out hidden lane slots and other views;
        // crossing B shows five lanes.
        for (int i = 0; i < lanes.getChildCount(); i++) {
            shown += lanes.getChildAt(i) instanceof ImageView && lanes.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(5, shown);
    }

    @Test
    public void engineErrorsShowTheGuideWindowError() {
        // Polling is cancelled so no fresh result replaces the injected one, which has code 6 and
        // no data, before the check.
        TrafficLightHelper.cancelPoll();
        TrafficLightHelper.updateLightInfo(new LightInfoResult(6, null));
        // The guide window shows the error after about five seconds, so 5.1 s is waited.
        idle(5100);
        assertTrue(GuideWindow.getInstance().isShowing());
        assertEquals(GuideWindow.GuideState.APP_ERROR, GuideWindow.getInstance().getState());
        assertEquals("网络异常", GuideWindow.getTipView().getText().toString());
        assertEquals(View.VISIBLE, GuideWindow.getErrorIcon().getVisibility());
    }

    /**
     * A single-pointer event at (x, y) whose down time and event time are both now, with no meta
     * state.
     */
    MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void tapOpensMainUnlessLockedAndLongPressTogglesTheLock() {
        approachCrossingB();
        idle(500);
        ViewGroup root = NavWindow.floatWindow.getRootLayout();
        root.performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Held 1.6 s between down and up, this is a long press: it sets the saved lock instead of
        // opening the main screen.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        idle(1600);
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        idle(100);
        assertTrue(SpHelper.getBoolean("window", "key_window_lock", false));
        assertNull(nextStartedActivity());
        // Even 2.1 s later, a tap opens nothing while the window is locked.
        idle(2100);
        root.performClick();
        assertNull(nextStartedActivity());
    }

    @Test
    public void dragMovesTheWindowAndSavesItsPosition() {
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land"); // a car's wide screen
        approachCrossingB();
        idle(500);
        ViewGroup root = NavWindow.floatWindow.getRootLayout();
        int x = NavWindow.floatWindow.getWindowParams().x;
        int y = NavWindow.floatWindow.getWindowParams().y;
        // Down at (x+10, y+40), two moves of 15 on each axis, and up at (x+40, y+70) give a total
        // shift of 30 by 30.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x + 10, y + 40));
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 25, y + 55));
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 40, y + 70));
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 40, y + 70));
        // The window moves by the same 30 on each axis, and that position is saved to prefs.
        assertEquals(x + 30, NavWindow.floatWindow.getWindowParams().x);
        assertEquals(y + 30, NavWindow.floatWindow.getWindowParams().y);
        assertEquals(x + 30, SpHelper.getInt("window", "nav_window_x", -1));
        assertEquals(y + 30, SpHelper.getInt("window", "nav_window_y", -1));
        // A drag never counts as a tap, so no page opens.
        assertFalse(nextStartedActivity() != null);
    }

    @Test
    public void draggingTheLockedWindowShowsTheLockHint() {
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land"); // a car's wide screen
        SpHelper.putBoolean("window", "key_window_lock", true);
        approachCrossingB();
        idle(500);
        ViewGroup root = NavWindow.floatWindow.getRootLayout();
        int x = NavWindow.floatWindow.getWindowParams().x;
        // Locked but untouched, the lock hint stays invisible until a drag is tried.
        assertEquals(View.INVISIBLE, bar(R.id.iv_lock).getVisibility());
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 40));
        // A 120 px sideways move on the locked window shows the hint and leaves x where it was.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 40));
        assertEquals(View.VISIBLE, bar(R.id.iv_lock).getVisibility());
        assertEquals(x, NavWindow.floatWindow.getWindowParams().x);
    }

    @Test
    public void onTheCarWithAutoThemeItsThemeBroadcastSwitchesTheBar() {
        // The car's theme manager is installed; the float window style is on auto.
        PackageInfo themeManager = new PackageInfo();
        // Only the package record is installed; no code runs from it.
        themeManager.packageName = CarTypeUtil.HOZON_THEME_MANAGER;
        shadowOf(app.getPackageManager()).installPackage(themeManager);
        // Mode 3 is the auto style, so the bar follows the car's theme broadcast.
        ThemeUtil.setThemeMode(3);
        approachCrossingB();

        // The night qualifier is set before the broadcast, so the bar reads night resources when
        // it handles it.
        RuntimeEnvironment.setQualifiers("+night");
        app.sendBroadcast(new Intent(NezaThemeReceiver.ACTION_HOZON_THEME_CHANGED));
        idle(100);
        // Night gives opaque white distance text, and day, below, gives opaque black.
        assertEquals(0xFFFFFFFF, ((TextView) bar(R.id.tv_distance)).getCurrentTextColor());

        RuntimeEnvironment.setQualifiers("+notnight");
        app.sendBroadcast(new Intent(NezaThemeReceiver.ACTION_HOZON_THEME_CHANGED));
        idle(100);
        assertEquals(0xFF000000, ((TextView) bar(R.id.tv_distance)).getCurrentTextColor());
    }
}
