/*
 * Opens the main screen as after login and checks its menu pages, the location and network icons,
 * the tags that follow VIP info, and the home and quit buttons. Icons are compared by the drawable
 * resource they were created from, found by iconOf. MainActivity.selectedIndex is static, so it is
 * set to 0 before each build to keep an earlier test's page from carrying over.
 */
package jobs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldanix.nav.feature.fragment.BroadcastSettingsFragment;
import com.aldanix.nav.feature.fragment.CheckUpdateFragment;
import com.aldanix.nav.feature.fragment.MineVipFragment;
import com.aldanix.nav.feature.fragment.UserManualFragment;
import com.aldanix.nav.feature.main.MainActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.light.LightController;
import app.permission.PermissionUtilEx;
import app.util.BackgroundKillTimer;
import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu, status icons, VIP tags, home and quit. */
public class MainScreenTest extends AppTestCase {

    /**
     * Logs in after consent, builds MainActivity with "from" set to login, and lets 500 ms pass
     * for its first page to load.
     */
    ActivityController<MainActivity> openMain() throws Exception {
        agreePrivacy();
        login();
        MainActivity.selectedIndex = 0;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("from", "login")).setup();
        idle(500);
        return main;
    }

    /** The resource of the first image in the view (a menu item's icon, or a status icon). */
    static int iconOf(View view) {
        while (!(view instanceof ImageView)) view = ((ViewGroup) view).getChildAt(0);
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuSwitchesPagesAndKeepsThePageWhenRecreated() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // With index 0, the first page is the broadcast settings page.
        assertTrue(main.currentFragment instanceof BroadcastSettingsFragment);

        // Each row holds the item clicked, the page class it must show and the selected icon it
        // must take.
        Object[][] menu = {{R.id.ll_manual, UserManualFragment.class, R.mipmap.icon_menu_manual_select},
                {R.id.ll_check_update, CheckUpdateFragment.class, R.mipmap.icon_menu_update_select},
                {R.id.fl_user_info, MineVipFragment.class, R.mipmap.icon_menu_mine_sel}};
        for (Object[] item : menu) {
            view(main, (Integer) item[0]).performClick();
            idle(100);
            assertEquals(item[1], main.currentFragment.getClass());
            assertTrue(main.currentFragment.isVisible());
            // selectedMenuItem points at the clicked item, whose icon switches to its selected
            // form.
            assertEquals(item[2], iconOf(main.selectedMenuItem));
        }
        // Once left, the broadcast item is back on its normal icon.
        assertEquals(R.mipmap.icon_menu_speak_normal, iconOf(view(main, R.id.ll_broadcast_settings)));

        // Recreated (e.g. a configuration change): the chosen page comes back, once.
        main = controller.recreate().get();
        idle(100);
        assertEquals(MineVipFragment.class, main.currentFragment.getClass());
        // A single fragment shows the restored page was not added a second time.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertEquals(R.mipmap.icon_menu_mine_sel, iconOf(main.selectedMenuItem));
    }

    @Test
    public void statusIconsAndVipTagsFollowTheirSources() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        MainActivity main = openMain().get();
        // Unpaid by default: no VIP tag, the new-user discount tag instead.
        waitFor("VIP info", () -> main.discountTagIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.vipTagIcon.getVisibility());

        // true, false and none each switch the GPS icon within 50 ms to its own resource.
        MainActivity.sendGpsStatus(true);
        idle(50);
        assertEquals(R.mipmap.icon_gps_yes, iconOf(main.gpsStatusIcon));
        MainActivity.sendGpsStatus(false);
        idle(50);
        assertEquals(R.mipmap.icon_error_gps_low, iconOf(main.gpsStatusIcon));
        MainActivity.sendGpsNone();
        idle(50);
        assertEquals(R.mipmap.icon_gps_none, iconOf(main.gpsStatusIcon));

        // Connectivity lost: the receiver reads the state 500 ms after the broadcast.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the receiver reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("offline icon", () -> iconOf(main.networkStatusIcon) == R.mipmap.icon_wifi_none);

        // Paid: the next page switch refreshes VIP info and swaps the tags.
        server.setVip("wx_test", 30);
        view(main, R.id.ll_manual).performClick();
        waitFor("VIP tag", () -> main.vipTagIcon.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.discountTagIcon.getVisibility());
    }

    @Test
    public void homeStartsTheKillCountdownAndQuitStopsTheWindows() throws Exception {
        // Cleared so the timer read below is the one this test's home press started.
        BackgroundKillTimer.setInstance(null);
        startWithWindows();
        assertTrue(GuideWindow.getInstance().isShowing());
        MainActivity.selectedIndex = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(main, R.id.iv_home_back).performClick();
        assertTrue(main.isFinishing());
        // Home finishes the page without quitting: the kill timer runs, the kill flag is saved,
        // and the guide window stays up.
        assertTrue(BackgroundKillTimer.getInstance().timerStarted);
        assertTrue(SpHelper.getBoolean("app", "app_be_killed", false));
        assertTrue(GuideWindow.getInstance().isShowing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(main, R.id.iv_quit).performClick();
        // Quit pauses polling at once, while the windows close only within the 600 ms that follow.
        assertTrue(TrafficLightHelper.pollPaused);
        idle(600);
        assertTrue(main.isFinishing());
        assertFalse(GuideWindow.getInstance().isShowing());
        assertFalse(NavWindow.getInstance().isWindowShowing());
        // Stops the engine that startWithWindows started, since this class has no teardown.
        LightController.stopSdk();
    }
}
