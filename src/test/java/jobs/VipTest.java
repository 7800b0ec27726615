/*
 * Covers VIP gating with the stub server's member records set through server.setVip: openMain()
 * logs in, drops the VipManager and UserSettingsManager singletons so they load again, and waits
 * for settings and user info before each test. The mine page is driven through its WebView bridge
 * calls (loadingFinish, memberPageChanged, getH5TokenApp, vipStatusChanged). VIP-only switches on
 * the main screen open VipWebviewDialog under the tag mainActivity until the account is VIP, and
 * afterwards change the setting itself.
 */
package jobs;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldanix.nav.feature.fragment.MineVipFragment;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.VipWebviewDialog;
import com.mojoxing.light.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.util.SpHelper;
import app.util.UserSettingsManager;
import app.util.VipManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine/VIP page, its member-page actions, and the VIP page from the VIP-only switches. */
public class VipTest extends AppTestCase {

    MainActivity main;

    @Before
    public void openMain() throws Exception {
        agreePrivacy();
        login();
        // Nulling the static instances forces new singletons, so VIP data and settings from an
        // earlier test are not reused.
        VipManager.instance = null;
        UserSettingsManager.instance = null;
        MainActivity.selectedIndex = 0;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests read the H5 landing URL and the stored user info, so both must be in place
        // first.
        waitFor("settings", () -> UserSettingsManager.getInstance().getSettings().getH5_landing() != null);
        waitFor("user info", () -> !SpHelper.getString("user", "user_info", "").isEmpty());
    }

    @Test
    public void minePageShowsUserAndAnswersTheMemberPage() throws Exception {
        view(main, R.id.fl_user_info).performClick();
        idle(100);
        MineVipFragment mine = (MineVipFragment) main.currentFragment;
        // The wait needs both the name and a loaded BitmapDrawable avatar, since the two arrive
        // separately.
        waitFor("user", () -> "微信用户".equals(mine.nameText.getText().toString())
                && mine.headerImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.mipmap.icon_not_vip_tag_small, shadowOf(mine.vipTagImage.getDrawable()).getCreatedFromResId());
        WebView page = mine.webView.getWebView();
        assertEquals(UserSettingsManager.getInstance().getSettings().getH5_landing(), shadowOf(page).getLastLoadedUrl());

        invokeApp(page, "loadingFinish", null);
        assertEquals(View.VISIBLE, mine.webView.getVisibility());
        invokeApp(page, "memberPageChanged", "{\"page\":\"detail\"}");
        // 300 ms lets the info layout hide after the page reports its detail view.
        idle(300);
        assertEquals(View.GONE, mine.infoLayout.getVisibility());
        invokeApp(page, "memberPageChanged", "{\"page\":\"home\"}");
        assertEquals(View.VISIBLE, mine.infoLayout.getVisibility());

        invokeApp(page, "getH5TokenApp", "{\"clearPreviousH5Token\":true}");
        // The token goes back to the page as evaluated JavaScript calling __vehicleReceiveH5Token,
        // and it must carry VipManager's current token.
        waitFor("token to the page", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("__vehicleReceiveH5Token"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(VipManager.getInstance().getH5Token().getToken()));

        server.setVip("wx_test", 30);
        // After the server marks the account VIP, vipStatusChanged makes the app refetch and show
        // the VIP tag on both screens.
        invokeApp(page, "vipStatusChanged", "{}");
        waitFor("VIP tag", () -> main.vipTagIcon.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.icon_is_vip_tag_small, shadowOf(mine.vipTagImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void vipOnlySwitchOpensTheVipPageUntilPaid() throws Exception {
        waitFor("VIP info and the switches", () -> VipManager.getInstance().getVipData() != null && view(main, R.id.rl_dianziyan) != null);
        view(main, R.id.rl_dianziyan).performClick();
        idle(100);
        VipWebviewDialog dialog = (VipWebviewDialog) main.getSupportFragmentManager().findFragmentByTag("mainActivity");
        // While locked, the click opens the VIP page and leaves electronic_eye_broadcast at 1.
        assertEquals(1, UserSettingsManager.getInstance().getSettings().getVoice().getElectronic_eye_broadcast());
        WebView page = dialog.webView.getWebView();
        assertEquals(UserSettingsManager.getInstance().getSettings().getH5_member_detail(), shadowOf(page).getLastLoadedUrl());

        server.setVip("wx_test", 30);
        // The payload's duration_days and acquire_mode shape the toast, which must name 30 days,
        // and the dialog removes itself.
        invokeApp(page, "vipStatusChanged", "{\"duration_days\":\"30\",\"acquire_mode\":\"pay\"}");
        waitFor("paid toast", () -> "支付成功，您已获得30天会员".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isAdded());
        assertTrue(VipManager.getInstance().isVip());

        // The selected background is the sign the switch has been redrawn as unlocked.
        waitFor("switch unlocked", () -> shadowOf(view(main, R.id.rl_dianziyan).getBackground()).getCreatedFromResId() == R.drawable.bg_segment_button_selected_10);
        // Unlocked: the switch now turns the e-eye broadcast off instead of opening the VIP page.
        view(main, R.id.rl_dianziyan).performClick();
        idle(100);
        assertEquals(0, UserSettingsManager.getInstance().getSettings().getVoice().getElectronic_eye_broadcast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("mainActivity"));
    }

    @Test
    public void anExpiredVipIsNotVip() throws Exception {
        server.setVip("wx_test", -1);
        // Reloads VIP data with no callback, so the test polls until the vip list is filled.
        VipManager.getInstance().loadVip(true, null);
        waitFor("VIP info", () -> VipManager.getInstance().getVipData() != null && !VipManager.getInstance().getVipData().getVip().isEmpty());
        assertFalse(VipManager.getInstance().isVip());
        // rl_safe is another VIP-only switch; with an expired VIP it still opens the VIP page.
        view(main, R.id.rl_safe).performClick();
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("mainActivity") instanceof VipWebviewDialog);
    }
}
