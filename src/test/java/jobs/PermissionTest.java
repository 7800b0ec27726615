/*
 * Walks MainActivity's permission flow with Robolectric shadows standing in for the system:
 * ShadowSettings decides whether overlays are allowed, the shadow package manager answers
 * rationale queries, and started-for-result intents are read and answered with receiveResult.
 * openMain() logs in, selects the first tab and cancels any pending PermissionUtilEx callback
 * before building the screen. The first test follows the overlay prompt to settings and then the
 * location request; the second covers a denial that may be asked again and one that must go
 * through the app's settings page.
 */
package jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.aldanix.nav.feature.main.MainActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.permission.PermissionUtilEx;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay prompt and the location request through PermissionUtilEx and PermissionUtil. */
public class PermissionTest extends AppTestCase {

    ActivityController<MainActivity> openMain() throws Exception {
        agreePrivacy();
        login();
        MainActivity.selectedIndex = 0;
        PermissionUtilEx.PermissionCallback.cancelPending();
        // The login extra opens the screen the same way the login flow does.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login")).setup();
    }

    /** The system's permission dialog the app opened, or null. */
    ShadowActivity.IntentForResult permissionRequest(Activity activity) {
        // The next started-for-result intent is consumed either way, so a non-permission intent is
        // dropped rather than left for a later check.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // This is the action Android's requestPermissions starts, so it marks the system
        // permission dialog.
        return request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()) ? request : null;
    }

    @Test
    public void overlayPromptOpensSettingsThenLocationIsAskedAndGranted() throws Exception {
        // Overlays are denied from the start, so the main screen shows its window-permission
        // prompt.
        ShadowSettings.setCanDrawOverlays(false);
        // The system's overlay settings page.
        Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "OverlaySettings";
        // Registers the Settings app for the overlay page so the prompt's intent can resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(overlaySettings, settingsApp);

        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // 1.6 s of looper time lets anything the screen posts with a delay, such as the prompt,
        // appear.
        idle(1600);
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("window_permission_dialog");
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Allowed on the settings page, back to the app: location is asked for next.
        ShadowSettings.setCanDrawOverlays(true);
        // Pause and resume stand in for coming back from the settings page; the resume is what
        // moves the flow on to location.
        controller.pause().resume();
        idle(1600);
        ShadowActivity.IntentForResult request = permissionRequest(main);
        assertNotNull(request);
        assertTrue(main.locationPermissionPending);
        // The grant is made before the result arrives, because the result intent is empty and
        // carries no grant data.
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(100);
        assertFalse(main.locationPermissionPending);
    }

    @Test
    public void locationDeniedToastsButDeniedForGoodOffersTheSettingsPage() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        idle(1600);
        // Denied, the system may still ask again: the app's toast, no dialog.
        for (String permission : PermissionUtilEx.LOCATION_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowActivity.IntentForResult request = permissionRequest(main);
        // RESULT_OK with an empty intent and no grant: location stays denied.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(100);
        assertEquals("缺少位置权限", ShadowToast.getTextOfLatestToast());
        assertFalse(main.locationPermissionPending);
        // No settings dialog is offered while the system can still ask.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PermissionSettingDialog"));

        // Denied for good: PermissionUtil's dialog leads to the app's settings page.
        for (String permission : PermissionUtilEx.LOCATION_PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        // Asked again from the broadcast page's float window item.
        view(main, R.id.rl_float_window_size).performClick();
        idle(100);
        request = permissionRequest(main);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(100);
        // Still pending while the settings dialog is up; it clears only after the settings page
        // returns.
        assertTrue(main.locationPermissionPending);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PermissionSettingDialog");
        dialog.getDialog().findViewById(R.id.btn_confirm).performClick();
        idle(100);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        // The settings page returns RESULT_CANCELED with no data, as going back does; the grant
        // made just before is what clears the pending flag.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        assertFalse(main.locationPermissionPending);
    }
}
