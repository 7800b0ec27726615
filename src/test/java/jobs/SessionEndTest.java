/*
 * Checks that a session ended by the server sends the app back to LoginActivity: stub() switches
 * the stub server's login state, and the next authorised request from an open screen meets it.
 * loginOpened() waits for the started login intent, builds that screen and idles past its delayed
 * notice. Each test then checks that the main screen is finishing and that the stored
 * authorization is empty.
 */
package jobs;

import android.content.Intent;

import com.aldanix.nav.feature.main.AccountManagementActivity;
import com.aldanix.nav.feature.main.LoginActivity;
import com.aldanix.nav.feature.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.DeviceInfo;
import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server ends the session (415 login invalid, 416 kicked out) and the login screen comes back. */
public class SessionEndTest extends AppTestCase {

    /** The main screen as the login opens it. */
    ActivityController<MainActivity> openMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login")).setup();
    }

    /** The login screen the app opened, run until its delayed notice. */
    LoginActivity loginOpened() {
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // returns it.
        waitFor("login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // 1100 ms lets the delayed notice, a kick-out dialog or a toast, be posted before the test
        // looks for it.
        idle(1100);
        return login;
    }

    @Test
    public void loginOnAnotherDeviceKicksOut() throws Exception {
        agreePrivacy();
        login();
        stub("/stub/login"); // the same account logs in on another device (416)
        ActivityController<MainActivity> main = openMain();
        LoginActivity login = loginOpened();
        assertTrue(main.get().isFinishing());
        // Kicked out from another device shows a dialog under the tag login_kickout_dialog.
        assertNotNull(dialog(login, "login_kickout_dialog"));
        assertTrue(SpHelper.getString("user", "user_authorization", "").isEmpty());
    }

    @Test
    public void invalidLoginOnAnAccountScreenShowsToast() throws Exception {
        agreePrivacy();
        login();
        ActivityController<MainActivity> main = openMain();
        // Waits until user_info is stored, so the main screen's first requests are done before the
        // login state changes.
        waitFor("user info", () -> !SpHelper.getString("user", "user_info", "").isEmpty());
        // the same account logs in again on this device: the old token is cancelled (415)
        stub("/stub/login?device=" + DeviceInfo.getLocalDeviceId());
        // Main is paused and stopped so the account screen is in front when its request fails, yet
        // main must still finish.
        main.pause().stop();
        Robolectric.buildActivity(AccountManagementActivity.class).setup();
        LoginActivity login = loginOpened();
        assertTrue(ShadowToast.showedToast("登录状态失效，请重新登录"));
        assertTrue(main.get().isFinishing());
        assertTrue(SpHelper.getString("user", "user_authorization", "").isEmpty());
    }
}
