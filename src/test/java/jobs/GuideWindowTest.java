/*
 * Drives the shared guide window through its start message, the first-authorization countdown, the
 * missing-location error and the in-service state. Each check reads the window's title, second
 * line, tip and icons through static view getters. Every test ends with the engine stopped and the
 * window hidden, because both are shared instances that would otherwise carry into the next test.
 */
package jobs;

import android.animation.ObjectAnimator;
import android.view.View;

import com.aldanix.nav.feature.main.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import app.guide.GuideWindow;
import app.guide.GuideWindow.GuideState;
import app.guide.NavWindow;
import app.light.LightController;
import app.util.PulseAnimator;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The guide/status window's states, errors, second line and auto-hide. */
public class GuideWindowTest extends AppTestCase {

    @After
    public void stopEngine() {
        LightController.stopSdk();
        GuideWindow.getInstance().hide();
    }

    static String title() {
        return GuideWindow.getTitleView().getText().toString();
    }

    /**
     * The second line is the countdown view, which also carries the update flag.
     */
    static String secondLine() {
        return GuideWindow.getCountdownView().getText().toString();
    }

    @Test
    public void startShowsNotRunningThenHidesItself() throws Exception {
        startWithWindows();
        GuideWindow guide = GuideWindow.getInstance();
        assertTrue(guide.isShowing());
        assertEquals("已启动，行车时自动显示", title());
        assertEquals("点击浮窗可进入设置页哦！", secondLine());
        // Ten seconds with no drive is enough for the start message to hide itself, and the state
        // stays in-service afterwards.
        idle(10_000);
        assertFalse(guide.isShowing());
        assertEquals(GuideState.APP_IN_SERVICES, guide.getState());
    }

    @Test
    public void firstAuthorizationCountsDownAndHides() throws Exception {
        startWithWindows();
        NavWindow.getInstance().showGuideWindow(GuideState.FIRST_AUTHORIZATION);
        idle(100);
        assertEquals("开到路上，就有倒计时了", title());
        // The countdown starts at 30 and drops one per second: 100 ms in it reads 30, and 1,100 ms
        // in it reads 29.
        assertEquals("行车时自动显示，即将隐藏 30 s", secondLine());
        idle(1000);
        assertEquals("行车时自动显示，即将隐藏 29 s", secondLine());
        // In all 100 + 1,000 + 29,000 ms have passed, beyond the 30 s mark, so the window has
        // hidden.
        idle(29_000);
        assertFalse(GuideWindow.getInstance().isShowing());
    }

    @Test
    public void missingLocationShowsItsErrorAfterFiveSeconds() throws Exception {
        agreePrivacy();
        login();
        // Only overlay drawing is granted, not location, and that missing grant is what produces
        // the error.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(StartActivity.class).setup();
        // At 4.9 s the error must not have appeared yet; the wait below then catches it just after
        // five seconds.
        idle(4_900);
        assertFalse(GuideWindow.getInstance().isShowing());
        waitFor("the error after five seconds", () -> GuideWindow.getInstance().isShowing());
        assertEquals("无定位权限", GuideWindow.getTipView().getText().toString());
        assertEquals(View.VISIBLE, GuideWindow.getErrorIcon().getVisibility());
        // The error layout hides the second line and shows the error icon instead.
        assertEquals(View.GONE, GuideWindow.getCountdownView().getVisibility());
    }

    @Test
    public void inServicePulsesAndShowsTheUpdateFlag() throws Exception {
        // The stub server reports version 9.9.9, which the window shows as an update flag on its
        // second line.
        stub("/stub/version?version=9.9.9&content=new");
        startWithWindows();
        // Display mode 1 (always show): the in-service state has a window of its own.
        UserSettingsManager.getInstance().getSettings().getFloat_win().setDisplayMode(1);
        NavWindow.getInstance().handleStatusMessage(true, "服务中");
        // The countdown view may not exist yet, so it is null-checked before its visibility and
        // text are read.
        waitFor("update flag", () -> GuideWindow.getCountdownView() != null
                && GuideWindow.getCountdownView().getVisibility() == View.VISIBLE
                && secondLine().equals("发现新版本 v9.9.9"));
        assertEquals(GuideState.APP_IN_SERVICES, GuideWindow.getInstance().getState());
        assertEquals("服务中", GuideWindow.getTipView().getText().toString());
        // The pulse runs on the guide icon.
        ObjectAnimator pulse = (ObjectAnimator) PulseAnimator.Companion.getInstance().animatorSet.getChildAnimations().get(0);
        assertSame(GuideWindow.getInstance().guideIcon, pulse.getTarget());
    }
}
