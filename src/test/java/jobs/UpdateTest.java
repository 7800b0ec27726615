/*
 * Exercises the update flow against the stub server's version endpoint: stub() sets the offered
 * version, notes and force flag, openMain() opens the main screen and idles past its startup
 * checks, and dialogOf() waits for UpdateDialog under the tag update_dialog. Downloads land in the
 * cache directory as nav_<version>.apk, and installIntent() reads back the ACTION_VIEW intent that
 * installs them. openMain() resets MainActivity.selectedIndex and
 * CheckUpdateFragment.installLaunched so each test starts from the first tab with no install
 * recorded.
 */
package jobs;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldanix.nav.feature.fragment.CheckUpdateFragment;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.UpdateDialog;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import app.light.LightController;
import app.permission.PermissionUtilEx;
import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check, UpdateDialog, the check-update page, the APK download and install. */
public class UpdateTest extends AppTestCase {

    ActivityController<MainActivity> openMain() throws Exception {
        agreePrivacy();
        // login() is skipped when a token is already stored.
        if (SpHelper.getString("user", "user_authorization", "").isEmpty()) login();
        MainActivity.selectedIndex = 0;
        CheckUpdateFragment.installLaunched = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("from", "login")).setup();
        // 1.6 s of looper time lets the screen's delayed permission and update checks run before
        // the test continues.
        idle(1600);
        return main;
    }

    /** With both permissions the check after the permission check shows the dialog. */
    UpdateDialog dialogOf(MainActivity main) {
        waitFor("update dialog", () -> main.getSupportFragmentManager().findFragmentByTag("update_dialog") != null);
        idle(100);
        return (UpdateDialog) main.getSupportFragmentManager().findFragmentByTag("update_dialog");
    }

    /** The install intent the app fired, skipping other pages it opened (the new-user guide). */
    Intent installIntent() {
        AtomicReference<Intent> install = new AtomicReference<>();
        waitFor("install intent", () -> {
            Intent next;
            // All started intents are drained and the last ACTION_VIEW is kept, so other pages
            // opened meanwhile are skipped.
            while ((next = nextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) install.set(next);
            }
            return install.get() != null;
        });
        return install.get();
    }

    @Test
    public void checkUpdatePageShowsTheVersionAndDownloadsAndInstallsWithProgressShown() throws Exception {
        stub("/stub/version?version=9.9.9&content=fixes");
        // Without overlay permission the automatic dialog does not appear, leaving the
        // check-update page as the path under test.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = openMain().get();
        view(main, R.id.ll_check_update).performClick();
        CheckUpdateFragment page = (CheckUpdateFragment) main.currentFragment;
        idle(100);
        waitFor("version", () -> page.newVersionText.getText().toString().equals("发现新版本 9.9.9"));

        Button update = page.updateButton;
        update.performClick();
        Intent install = installIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI must be the one PermissionUtilEx.getUriForFile builds for the same cache
        // file, and the file must be non-empty.
        assertEquals(PermissionUtilEx.getUriForFile(new File(app.getCacheDir(), "nav_9.9.9.apk")), install.getData());
        assertTrue(new File(app.getCacheDir(), "nav_9.9.9.apk").length() > 0);
        assertTrue(CheckUpdateFragment.installLaunched);
        // The progress went to the button the person pressed, which stays on screen.
        assertTrue(update.isShown());
        // The button the person pressed shows the progress and ends at 100%.
        assertEquals("下载中 100%", update.getText().toString());
    }

    @Test
    public void failedDownloadIsReportedToTheUpdateCallback() throws Exception {
        stub("/stub/version?version=9.9.9");
        // Deleting the APK on the stub server (expecting HTTP 200) makes the later download fail.
        HttpURLConnection delete = (HttpURLConnection) new URL(server.baseUrl() + "/stub/file/app-9.9.9.apk").openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        MainActivity main = openMain().get();
        UpdateDialog dialog = dialogOf(main);

        dialog.confirmButton.performClick();
        waitFor("failure shown", () -> dialog.confirmButton.getText().toString().equals("下载失败"));
        waitFor("failure reported", () -> {
            try {
                // stub("/stub/log") returns the server's log, and the wait ends once the
                // download_fail report for 9.9.9 appears; stub's checked exception is wrapped to
                // fit the lambda.
                return stub("/stub/log").contains("\"update_callback\":[{\"dst_version\":\"9.9.9\",\"reason\":\"download_fail\"}]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A failed download leaves no file behind.
        assertFalse(new File(app.getCacheDir(), "nav_9.9.9.apk").exists());
    }

    @Test
    public void mainScreenWithTheDialogSurvivesBeingRecreated() throws Exception {
        stub("/stub/version?version=9.9.9");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        ActivityController<MainActivity> controller = openMain();
        dialogOf(controller.get());
        // As after a rotation or the process restored: the system re-creates the dialog.
        controller.recreate();
        // Passing means the restored dialog is rebuilt without finishing or crashing the new
        // activity.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void ignoredVersionIsRememberedAndForcedUpgradeHidesIgnoreAndEndsTheApp() throws Exception {
        // %5Cn is a URL-encoded backslash followed by n, which the dialog must show as a real line
        // break, hence "a\nb" below.
        stub("/stub/version?version=9.9.9&content=a%5Cnb");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PermissionUtilEx.LOCATION_PERMISSIONS);
        ActivityController<MainActivity> controller = openMain();
        UpdateDialog dialog = dialogOf(controller.get());
        assertEquals("v9.9.9", dialog.versionContentView.getText().toString());
        assertEquals("a\nb", dialog.messageView.getText().toString());
        dialog.ignoreButton.performClick();
        idle(100);
        // Ignore saves the version string under version_str.
        assertEquals("9.9.9", SpHelper.getString("version", "version_str", ""));

        // Another day, back to the main screen: the ignored version asks no more.
        SpHelper.putString("update", "update_show_date", "");
        controller.pause().resume();
        // Three seconds in 100 ms steps, long enough for any check started by the resume to
        // finish.
        for (int i = 0; i < 30; i++) idle(100);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("update_dialog"));

        // A forced upgrade: no ignore, the engine stops, and cancel ends the app.
        stub("/stub/version?version=9.9.9&force=1");
        // Starting the engine makes sdkStartTime nonzero, so the forced dialog's reset to 0 can be
        // seen.
        LightController.startSdk();
        controller.pause().resume();
        idle(1600);
        UpdateDialog forced = dialogOf(controller.get());
        assertEquals(View.GONE, forced.ignoreButton.getVisibility());
        assertEquals(0L, LightController.sdkStartTime);
        forced.cancelButton.performClick();
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The kill record is cleared so it does not carry into later tests.
        ShadowProcess.clearKilledProcesses();
    }
}
