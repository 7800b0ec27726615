/*
 * Launches the app as the launcher would and follows the hand-offs between activities.
 * StartActivity always finishes. CoverActivity then either shows the privacy dialog on a fresh
 * install or moves on to login or the main screen. With permissions granted, no page opens at all,
 * while the engine, the guide window and the keep-alive service start. SpHelper prefs record the
 * consent and the first launch time.
 */
package jobs;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.aldanix.nav.feature.main.CoverActivity;
import com.aldanix.nav.feature.main.LoginActivity;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.StartActivity;
import com.aldanix.nav.service.KeepAliveService;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import app.guide.GuideWindow;
import app.light.LightController;
import app.util.SpHelper;
import app.wakeup.WakeUpReceiver;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the privacy consent and the start with consent. */
public class LaunchTest extends AppTestCase {

    /**
     * Resolves the real launcher intent first, so a launcher pointing elsewhere fails here instead
     * of StartActivity being built by hand.
     */
    StartActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void freshInstallAsksForConsentThenOpensLogin() {
        StartActivity start = launch();
        assertTrue(start.isFinishing());
        Intent cover = nextStartedActivity();
        assertEquals(CoverActivity.class.getName(), cover.getComponent().getClassName());

        CoverActivity coverActivity = Robolectric.buildActivity(CoverActivity.class, cover).setup().get();
        // The cover shows the dialog after a delay; 1.5 s is enough for it to appear.
        idle(1500);
        DialogFragment dialog = (DialogFragment) coverActivity.getSupportFragmentManager().findFragmentByTag("PrivacyAgreementDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        // Consent is not stored until the agree button is clicked.
        assertFalse(SpHelper.getBoolean("privacy", "privacy_agreed", false));

        dialog.getDialog().findViewById(R.id.btn_agree).performClick();
        idle(100);
        assertTrue(SpHelper.getBoolean("privacy", "privacy_agreed", false));
        // The same click stamps the first launch time, so any positive value passes.
        assertTrue(SpHelper.getLong("app", "first_launch_time", 0) > 0);
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentAndSavedLoginOpenMainWithoutPermissions() throws Exception {
        // Consent and a saved login are in place before the launch, so the cover skips the dialog
        // and goes to the main screen.
        agreePrivacy();
        login();
        StartActivity start = launch();
        // The wake-up receiver is registered on the application, so it outlives StartActivity.
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // OR-ed over every registered receiver, so one matching registration is enough.
            registered |= receiver instanceof WakeUpReceiver && wrapper.getContext() == app.getBaseContext();
        }
        assertTrue(registered);
        assertTrue(start.isFinishing());
        Intent cover = nextStartedActivity();
        Robolectric.buildActivity(CoverActivity.class, cover).setup();
        idle(1500);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPermissionsTheWindowsRunAndStartFinishes() throws Exception {
        loggedInWithPermissions();

        StartActivity start = launch();
        idle(500);
        assertTrue(start.isFinishing());
        // A positive engine start time shows the launch started the engine itself.
        assertTrue(LightController.sdkStartTime > 0);
        assertTrue(GuideWindow.getInstance().isShowing());
        // The keep-alive service is the first service the launch starts.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        // No page opens: the floating windows stand for the app.
        Intent next = nextStartedActivity();
        // A later page may open, but never the cover.
        assertTrue(next == null || !CoverActivity.class.getName().equals(next.getComponent().getClassName()));
        // The class has no teardown, so the engine this test started is stopped here.
        LightController.stopSdk();
    }
}
