/*
 * Walks the contact page reached from the mine tab: the device id line, the two QR images, the
 * agreement and record links, the five-tap diagnostics switch and the log upload. The setup resets
 * the settings singleton, the uploader flag and diagnostics so earlier tests leave nothing behind.
 * The settings must be loaded before the page opens, since the feedback QR comes from them. Each
 * tap that starts an activity is checked by reading the next started Intent rather than launching
 * it.
 */
package jobs;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.aldanix.nav.feature.fragment.ContactUsFragment;
import com.aldanix.nav.feature.main.ContactUsActivity;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.WebActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.light.LightController;
import app.util.AppLog;
import app.util.DeviceInfo;
import app.util.LogUploader;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Contact us from the mine page: ids, QR images, links, diagnostics and the log upload. */
public class ContactUsTest extends AppTestCase {

    @Test
    public void contactPageShowsLinksTogglesDiagnosticsAndUploadsLogs() throws Exception {
        agreePrivacy();
        login();
        UserSettingsManager.instance = null;
        // Reset so an uploading flag left true by an earlier test cannot hold back this upload.
        LogUploader.uploading = false;
        AppLog.setDiagnosticsEnabled(false);
        // Tab index 4 opens MainActivity on the mine page, where the contact row is.
        MainActivity.selectedIndex = 4;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("settings", () -> UserSettingsManager.getInstance().getSettings().getFeedback_qrcode() != null);
        view(main, R.id.mine_contact_us).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), intent.getComponent().getClassName());
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();
        ContactUsFragment page = (ContactUsFragment) contact.getSupportFragmentManager().findFragmentByTag("ContactUsFragment");
        assertEquals("（用户ID：" + DeviceInfo.getDeviceId2() + "）", page.deviceIdView.getText().toString());
        // Waits until both image views hold decoded bitmaps, meaning both QR downloads finished.
        waitFor("QR images", () -> page.feedbackQrView.getDrawable() instanceof BitmapDrawable
                && page.qqQrView.getDrawable() instanceof BitmapDrawable);

        view(contact, R.id.tv_service_agreement).performClick();
        Intent agreement = nextStartedActivity();
        assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("https://docs.vendor.example/terms_of_service.html", agreement.getStringExtra("url"));
        view(contact, R.id.tv_icp).performClick();
        Intent icp = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, icp.getAction());
        assertEquals("https://beian.miit.gov.cn/#/Integrated/index", icp.getDataString());

        // Five taps on the title turn diagnostics on and show the enabled toast; it is switched
        // off again right after so it does not carry into later tests.
        for (int i = 0; i < 5; i++) {
            view(contact, R.id.tv_contact_us_title).performClick();
        }
        assertTrue(AppLog.isDiagnosticsEnabled());
        assertEquals("调试模式已开启", ShadowToast.getTextOfLatestToast());
        AppLog.setDiagnosticsEnabled(false);

        // The engine's day log (as the engine writes it) and the app's own log lines.
        File engineLog = new File(LightController.getLogDir(), "light_today.log");
        engineLog.getParentFile().mkdirs();
        Files.writeString(engineLog.toPath(), "init\n");
        // Flushing the app's pending log lines writes today's file, so both the engine log and the
        // app log exist before the upload tap.
        AppLog.flushPending();
        waitFor("app log written", () -> AppLog.getTodayLogFile().exists());
        idle(2100);
        view(contact, R.id.tv_upload_log).performClick();
        waitFor("upload toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("反馈"));
        assertEquals("反馈成功，感谢您抽空帮助我们改进~", ShadowToast.getTextOfLatestToast());
        // The stub's request log is read on every poll; each uploaded file shows up in it under an
        // upload-obj- or upload-app- name, and both must appear. The IOException becomes an
        // AssertionError because the lambda cannot throw checked exceptions.
        waitFor("both logs uploaded", () -> {
            try {
                String log = stub("/stub/log");
                return log.contains("upload-obj-") && log.contains("upload-app-");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
