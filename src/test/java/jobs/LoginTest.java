/*
 * Takes the login screen through a QR login. With the saved token emptied, the screen preloads QR
 * data. The login button asks for agreement first, and confirming opens the QR dialog. Its polling
 * either logs in once the stub server has a scan or stops after three minutes. A login stores the
 * token, device id, user info and device settings, then opens the main screen.
 */
package jobs;

import android.content.Intent;
import android.widget.TextView;

import com.aldanix.nav.feature.main.LoginActivity;
import com.aldanix.nav.feature.main.MainActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.util.DeviceInfo;
import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat QR login on the login screen. */
public class LoginTest extends AppTestCase {

    /** The login screen as the consent opens it, its QR preloaded, then the login button without the box ticked. */
    LoginActivity showQr() throws Exception {
        agreePrivacy();
        SpHelper.putString("user", "user_authorization", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // qrData is a private field read by reflection; its being set shows the QR was fetched
        // before any click.
        waitFor("QR preloaded", () -> field(login, "qrData") != null);
        view(login, R.id.ll_wechat_login).performClick();
        idle(100);
        // The box is unticked, so the confirm dialog comes first, and its confirm button goes on
        // to the QR dialog.
        dialog(login, "AgreementConfirmDialog").getDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("QR dialog", () -> dialog(login, "WechatLoginDialog") != null);
        return login;
    }

    @Test
    public void scanLogsInAndOpensMain() throws Exception {
        LoginActivity login = showQr();
        view(login, R.id.tv_help).performClick();
        idle(100);
        TextView deviceId = dialog(login, "helpDialog").getDialog().findViewById(R.id.tv_wx_content2);
        // The help dialog shows this device's id as plain text.
        assertEquals(String.valueOf(DeviceInfo.getLocalDeviceId()), deviceId.getText().toString());

        // From here on the stub answers the poll as scanned, so the next poll logs in.
        stub("/stub/scan");
        waitFor("main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(SpHelper.getString("user", "user_authorization", "").isEmpty());
        assertTrue(SpHelper.getLong("device", "device_id_service", 0) > 0);
        assertTrue(SpHelper.getString("user", "user_info", "").contains("微信用户"));
        assertTrue(SpHelper.getString("device", "device_settings_service", "").contains("float_win"));
    }

    @Test
    public void expiredWaitEndsPolling() throws Exception {
        LoginActivity login = showQr();
        // the wait began three minutes ago
        Field start = LoginActivity.class.getDeclaredField("loginStartTime");
        start.setAccessible(true);
        // 181,000 ms back is one second past three minutes, so the next poll finds the wait
        // expired.
        start.setLong(login, System.currentTimeMillis() - 181_000);
        waitFor("timeout", () -> ShadowToast.showedToast("登录超时，请重试"));
        // The timeout also closes the QR dialog.
        assertNull(dialog(login, "WechatLoginDialog"));

        stub("/stub/scan");
        // Fifty 100 ms steps give five seconds in which the stopped poll must not log in, though a
        // scan is now waiting.
        for (int i = 0; i < 50; i++) idle(100);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(SpHelper.getString("user", "user_authorization", "").isEmpty());
    }
}
