/*
 * Drives MainActivity's settings page under Robolectric, following the campaign banner through the
 * share dialog, the campaign web page and the six-box code entry, plus the offline and slow-reply
 * paths. openMain resets the shared statics (the settings singleton, the click throttle and the
 * selected tab) so each test starts from the same page. It then waits until the banner is visible,
 * so no test taps a hidden view. Dialogs are found by their fragment-manager tags, so the tags
 * used here must match the ones the app adds them under.
 */
package jobs;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.aldanix.nav.feature.main.ActiveCodeDialog;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.WebviewDialog;
import com.aldanix.nav.feature.main.WxShareDialog;
import com.mojoxing.light.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.ClickThrottle;
import app.util.LoadingDialog;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page's campaign banner through ActiveManager to its dialogs. */
public class CampaignTest extends AppTestCase {

    /**
     * Kept so a test can call recreate; main holds only the instance from setup, and after a
     * recreate the live activity is controller.get().
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void openMain() throws Exception {
        agreePrivacy();
        login();
        // Dropping the cached singleton makes the new activity load settings from the stub server,
        // which is what shows the banner, instead of reusing settings left by an earlier test.
        UserSettingsManager.instance = null;
        // A zero last-click time lets the first tap in this test count even when an earlier test
        // tapped moments before.
        ClickThrottle.lastClickTime = 0;
        MainActivity.selectedIndex = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The null check comes first because the banner view may not be found yet; the test setup
        // only ends once the banner is actually visible.
        waitFor("banner", () -> view(main, R.id.iv_ad) != null && view(main, R.id.iv_ad).getVisibility() == View.VISIBLE);
    }

    /**
     * Returns null when no fragment with that tag is attached, which the assertNull checks below
     * rely on.
     */
    DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void tapBanner() {
        // Idling 1100 ms, just over the one-second throttle window, lets two tapBanner calls in a
        // row both register.
        idle(1100); // the banner takes one tap a second
        view(main, R.id.iv_ad).performClick();
    }

    @Test
    public void bannerSharesTheCampaignThenOpensItsPageAndCodeEntry() throws Exception {
        tapBanner();
        // With the default stub reply the first tap opens the share dialog; after
        // stub("/stub/scan") the same banner opens the campaign page instead.
        waitFor("share dialog", () -> dialog("WxShareDialog") != null);
        idle(100);
        WxShareDialog share = (WxShareDialog) dialog("WxShareDialog");
        assertEquals("红绿灯领航活动", ((TextView) share.getDialog().findViewById(R.id.tv_wx_content)).getText().toString());
        share.getDialog().findViewById(R.id.iv_close).performClick();
        idle(100);

        stub("/stub/scan"); // the phone scans the campaign's QR code
        tapBanner();
        waitFor("activity page", () -> dialog("webviewDialog") != null);
        idle(100);
        WebView page = ((com.aldanix.nav.widget.MyWebView) dialog("webviewDialog").getDialog().findViewById(R.id.myWebView)).getWebView();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.baseUrl() + "/stub/page/campaign?key="));

        // Calls the page's JavaScript bridge method as the loaded page would, with an empty JSON
        // object as its argument, which opens the code dialog.
        invokeApp(page, "requestActivitySubmit", "{}");
        idle(100);
        ActiveCodeDialog code = (ActiveCodeDialog) dialog("codedialog");
        int[] boxes = {R.id.et_digit_1, R.id.et_digit_2, R.id.et_digit_3, R.id.et_digit_4, R.id.et_digit_5, R.id.et_digit_6};
        // Filling the boxes with 1 through 6 completes the code and submits it; the stub refuses
        // it, so the toast appears, the first box is emptied and the dialog stays attached.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) code.getDialog().findViewById(boxes[i])).setText(String.valueOf(i + 1));
        }
        waitFor("refusal", () -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) code.getDialog().findViewById(R.id.et_digit_1)).getText().toString());
        assertTrue(code.isAdded());

        // The close call through the bridge takes a null argument and must remove the campaign
        // page's dialog at once, with no idle in between.
        invokeApp(page, "requestActivityClose", null);
        assertNull(dialog("webviewDialog"));
    }

    @Test
    public void mainScreenWithTheCampaignPageSurvivesBeingRecreated() throws Exception {
        tapBanner();
        waitFor("share dialog", () -> dialog("WxShareDialog") != null);
        stub("/stub/scan");
        tapBanner();
        waitFor("activity page", () -> dialog("webviewDialog") != null);
        // As after a rotation or the process restored: the system re-creates the dialog.
        controller.recreate();
        // Passing means restoring the activity with the campaign dialog attached neither finished
        // it nor threw during recreate.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void fetchRefusesOfflineAndShowsLoadingWhileSlow() throws Exception {
        // The active NetworkInfo is saved first so it can be put back for the second half of the
        // test.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the tap shows the offline toast and sends no request, so no share
        // dialog appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapBanner();
        idle(100);
        assertEquals("无法连接网络，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("WxShareDialog"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clearing the singleton means the LoadingDialog checked below is the one obtained during
        // this tap.
        LoadingDialog.instance = null;
        synchronized (server) { // the stand-in answers nothing while the test holds it
            tapBanner();
            // While the server is held, 600 ms passes with no reply, long enough for the loading
            // dialog to show. Leaving the block lets the reply through, and the loading dialog
            // must be gone once the share dialog opens.
            idle(600);
            assertTrue(LoadingDialog.getInstance().dialog.isShowing());
        }
        waitFor("share dialog", () -> dialog("WxShareDialog") != null);
        assertFalse(LoadingDialog.getInstance().dialog.isShowing());
    }
}
