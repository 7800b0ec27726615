/*
 * Checks ScaleSimpleActivity, the float-window style page. Toggling distance, guidance and lvbo,
 * choosing the deep background, and sliding opacity and scale must change the preview and be saved
 * to the server's settings. The VIP page opened from the lane button must come back with the same
 * URL after the activity is recreated. Both tests fetch the account's settings through
 * WindowUtil.fetchUserSettings and wait for them before opening any page, since the page and its
 * buttons read them.
 */
package jobs;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.ScaleSimpleActivity;
import com.aldanix.nav.feature.main.VipWebviewDialog;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import app.api.NavApi;
import app.guide.WindowUtil;
import app.util.UserSettingsManager;
import app.util.ViewScaleUtil;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The float-window style page. */
public class FloatWindowStyleTest extends AppTestCase {

    @Test
    public void styleChangesThePreviewAndIsSavedAndSubmitted() throws Exception {
        loggedInWithPermissions();
        // Cleared so fetchUserSettings fills the cache anew and the wait below sees this account's
        // settings.
        UserSettingsManager.getInstance().clearCache();
        // The account's settings, as the login fetches them.
        WindowUtil.fetchUserSettings();
        waitFor("settings", () -> UserSettingsManager.getInstance().getSettings().getFeedback_qrcode() != null);
        MainActivity.selectedIndex = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // Tapping the size row starts ScaleSimpleActivity, but other starts may already be queued
        // from MainActivity, so the loop skips Intents until it finds that one.
        BroadcastSettingsTest.page(main, R.id.rl_float_window_size).performClick();
        Intent intent;
        do {
            intent = nextStartedActivity();
        } while (!ScaleSimpleActivity.class.getName().equals(intent.getComponent().getClassName()));
        ScaleSimpleActivity style = Robolectric.buildActivity(ScaleSimpleActivity.class, intent).setup().get();
        idle(1000);

        view(style, R.id.btn_distance).performClick();
        view(style, R.id.btn_guid).performClick();
        view(style, R.id.btn_lvbo).performClick();
        view(style, R.id.btn_color_deep).performClick();
        // The slide helper from BroadcastSettingsTest moves the opacity bar to 50, which must be
        // stored as opacity 50.
        BroadcastSettingsTest.slide((SeekBar) view(style, R.id.seekbar_alpha), 50);
        // The scale is read before the scale bar moves, so the preview's change can be compared.
        float scale = ViewScaleUtil.getCurrentScale(style);
        BroadcastSettingsTest.slide((SeekBar) view(style, R.id.seekbar_scale), 90);
        // One second of idle lets the changes reach the server before they are read back.
        idle(1000);

        assertEquals(View.GONE, view(style, R.id.tv_distance).getVisibility());
        assertEquals(View.GONE, view(style, R.id.iv_speed_tag).getVisibility());
        assertEquals(View.GONE, view(style, R.id.rl_lvbo).getVisibility());
        assertNotEquals(scale, ViewScaleUtil.getCurrentScale(style), 0.001f);
        AtomicReference<UserSettingsData> stored = new AtomicReference<>();
        // Reading the settings back from the server proves the style was submitted, not only shown
        // in the preview.
        NavApi.getInstance().getSettings(callback(stored));
        waitFor("settings", () -> stored.get() != null);
        UserSettingsData.FloatWin window = stored.get().getFloat_win();
        assertEquals(0, window.getShow_distance());
        assertEquals(0, window.getFw_nav_text());
        assertEquals(0, window.getShow_lvbo());
        // The deep colour button is stored as background 2.
        assertEquals(2, window.getBackground());
        assertEquals(50, window.getOpacity());
        // Robolectric's screen is portrait: the scale is the portrait one.
        assertEquals(ViewScaleUtil.getCurrentScale(style), window.getPt_fw_size(), 0.001f);
    }

    @Test
    public void vipPageOfTheLaneButtonComesBackWhenThePageIsRecreated() throws Exception {
        loggedInWithPermissions();
        WindowUtil.fetchUserSettings();
        waitFor("settings", () -> UserSettingsManager.getInstance().getSettings().getH5_member_detail() != null);
        ActivityController<ScaleSimpleActivity> controller = Robolectric.buildActivity(ScaleSimpleActivity.class).setup();
        // The lane button gets its listener only after settings load, so clicking earlier would do
        // nothing.
        waitFor("lane button", () -> view(controller.get(), R.id.btn_lane).hasOnClickListeners());
        view(controller.get(), R.id.btn_lane).performClick();
        idle(100);
        // As after a rotation or the process restored: the system re-creates the VIP page.
        controller.recreate();
        idle(500);
        VipWebviewDialog page = (VipWebviewDialog) controller.get().getSupportFragmentManager().findFragmentByTag("scaleSimple");
        // The fragment restored under the "scaleSimple" tag must load the member-detail URL from
        // the settings again.
        assertEquals(UserSettingsManager.getInstance().getSettings().getH5_member_detail(), shadowOf(page.webView.getWebView()).getLastLoadedUrl());
    }
}
