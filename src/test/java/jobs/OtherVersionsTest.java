/*
 * Starts screens and dialogs directly and checks each does its own job: the cluster host registers
 * with ClusterDisplayManager, the privacy fragment switches documents, and the dialog fragments
 * close on a timer, open system settings, move the nav window or open the member page. host()
 * supplies a bare FragmentActivity for the dialog fragments, and show() adds a dialog and runs the
 * looper until it is on screen. settingsPage() registers the Settings app as the handler of a
 * settings intent, so intents the dialogs start can resolve.
 */
package jobs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.aldanix.nav.feature.fragment.PrivacyPolicyFragment;
import com.aldanix.nav.feature.main.BydSettingKillDialog;
import com.aldanix.nav.feature.main.ClusterHostActivity;
import com.aldanix.nav.feature.main.LoginOtherDialog;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.TouchToPoDialog;
import com.aldanix.nav.feature.main.VipExpDialog;
import com.aldanix.nav.feature.main.VipWebviewDialog;
import com.aldanix.nav.util.ClusterDisplayManager;
import com.aldanix.nav.util.VipWebViewFallbackDialog;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.guide.NavWindowManager;
import app.util.SpHelper;
import app.util.UserSettingsManager;
import app.window.NavFloatWindow;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens and dialogs from other versions that nothing opens: each works when started. */
public class OtherVersionsTest extends AppTestCase {

    FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * getDialog() exists only after the show transaction has run, which is why the 100 ms idle
     * comes before it.
     */
    Dialog show(FragmentActivity host, DialogFragment dialog, String tag) {
        dialog.show(host.getSupportFragmentManager(), tag);
        idle(100);
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getDialog();
    }

    @Test
    public void clusterHostReportsItsDisplayAndReleasesIt() {
        // As on a device, the activity's context belongs to a display (Robolectric's default gives
        // activities the application's context, which has none).
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<ClusterHostActivity> controller;
        // The property is read while the controller is built, so it is cleared in finally straight
        // after, keeping other tests on the default even when setup throws.
        try {
            controller = Robolectric.buildActivity(ClusterHostActivity.class, new Intent(app, ClusterHostActivity.class)).setup();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        ClusterHostActivity activity = controller.get();
        // host holds the live activity behind get(), and the display id and width match the
        // default display's values.
        assertSame(activity, ClusterDisplayManager.INSTANCE.host.get());
        assertEquals(Display.DEFAULT_DISPLAY, ClusterDisplayManager.INSTANCE.displayId);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, ClusterDisplayManager.INSTANCE.width);
        controller.destroy();
        // After destroy the host field itself is null, not just the activity it referred to.
        assertNull(ClusterDisplayManager.INSTANCE.host);
    }

    @Test
    public void privacyPolicyTabsLoadTheirDocuments() {
        FragmentActivity host = host();
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "privacy").commit();
        idle(100);
        // The terms document loads first; clicking the privacy tab replaces the WebView's URL with
        // the privacy document.
        assertEquals("https://app.example/terms_of_service.html", shadowOf(fragment.webView.getWebView()).getLastLoadedUrl());
        fragment.privacyPolicyLayout.performClick();
        assertEquals("https://app.example/privacy_policy.html", shadowOf(fragment.webView.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void loginOtherClosesItselfAfterFiveSeconds() {
        Dialog dialog = show(host(), new LoginOtherDialog(), "LoginOtherDialog");
        // Still showing at 4000 ms and gone by 5500 ms, which brackets the five-second close.
        idle(4000);
        assertTrue(dialog.isShowing());
        idle(1500);
        assertFalse(dialog.isShowing());
    }

    /** The system Settings app, answering the given page. */
    void settingsPage(Intent page) {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // The ResolveInfo says the Settings app answers exactly this intent, so the package
        // manager can resolve it when the dialog starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, settings);
    }

    @Test
    public void bydSettingKillOpensTheSettingsItNames() {
        settingsPage(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        settingsPage(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName())));
        // app_be_killed starts true so the test can see the confirm button clear it.
        SpHelper.putBoolean("app", "app_be_killed", true);

        // The constructor argument picks the variant: "bydKill" leads to battery-optimization
        // settings, "bydAppManager" shows the auto-start title and leads to the app's details
        // page.
        Dialog dialog = show(host(), new BydSettingKillDialog("bydKill"), "BydSettingKillDialog");
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStartedActivity().getAction());
        assertFalse(SpHelper.getBoolean("app", "app_be_killed", true));

        dialog = show(host(), new BydSettingKillDialog("bydAppManager"), "BydSettingKillDialog");
        assertEquals("设置自启动，开机即用", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void touchToPoResetMovesTheNavBarWindow() {
        NavFloatWindow window = NavWindowManager.Companion.getInstance().requireWindow();
        // The window starts at the top-left origin, so the reset must visibly move it to positive
        // coordinates.
        window.setWindowLocation(Gravity.START | Gravity.TOP, 0, 0);
        Dialog dialog = show(host(), new TouchToPoDialog(), "TouchToPoDialog");
        dialog.findViewById(R.id.btn_reset).performClick();
        // The -1 defaults make a missing key fail the positive check, and the saved position must
        // equal the live window params.
        int x = SpHelper.getInt("window", "nav_window_x", -1);
        int y = SpHelper.getInt("window", "nav_window_y", -1);
        assertTrue(x > 0 && y > 0);
        assertEquals(x, window.getWindowParams().x);
        assertEquals(y, window.getWindowParams().y);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vipExpConfirmOpensTheMemberPage() {
        // The member page URL is set first because confirm opens VipWebviewDialog, found
        // afterwards under the tag vipExp.
        UserSettingsManager.getInstance().getSettings().setH5_member_detail(server.baseUrl() + "/h5/member");
        FragmentActivity host = host();
        Dialog dialog = show(host, new VipExpDialog(), "VipExpDialog");
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("vipExp") instanceof VipWebviewDialog);
    }

    @Test
    public void vipFallbackOpensTheApp() {
        // The static instance, launch-failure count and screen count are reset so state left by
        // earlier tests cannot change what go_to_app does.
        MainActivity.instance = null;
        SpHelper.putInt("app", "background_launch_fail_count", 0);
        SpHelper.putInt("display", "screen_num", 0);
        // Built on the application context, with no host activity, and shown as a plain Dialog.
        VipWebViewFallbackDialog dialog = new VipWebViewFallbackDialog(app, server.baseUrl() + "/h5/member");
        dialog.show();
        idle(100);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.go_to_app).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
