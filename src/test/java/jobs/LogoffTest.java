/*
 * Logs in and confirms the account logoff. The saved token and user info must be cleared, and the
 * login screen must open with a logoff notice. Both dialogs must ignore back, and the server must
 * refuse the old token afterwards.
 */
package jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.aldanix.nav.feature.main.LoginActivity;
import com.aldanix.nav.feature.main.LogoffAccountActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging off deletes the account and brings the login screen with the logoff notice. */
public class LogoffTest extends AppTestCase {

    @Test
    public void logoffDeletesAccountAndOpensLogin() throws Exception {
        agreePrivacy();
        login();
        // Read before the logoff, which clears it from prefs, because the last request needs the
        // old token.
        String token = SpHelper.getString("user", "user_authorization", "");
        LogoffAccountActivity page = Robolectric.buildActivity(LogoffAccountActivity.class).setup().get();
        view(page, R.id.btn_confirm_logoff).performClick();
        idle(100);
        Dialog confirm = dialog(page, "ConfirmLogoffDialog").getDialog();
        pressBack(confirm);
        assertTrue("back leaves the confirm dialog open", confirm.isShowing());
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitFor("login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertTrue(SpHelper.getString("user", "user_authorization", "").isEmpty());
        assertTrue(SpHelper.getString("user", "user_info", "").isEmpty());

        // Built with the intent the logoff started, so the login screen knows it came from a
        // logoff.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The notice appears after a delay; 1.1 s is enough for it to be present.
        idle(1100);
        Dialog done = dialog(login, "logoff_success_dialog").getDialog();
        pressBack(done);
        assertTrue("back leaves the logoff notice open", done.isShowing());
        // the deleted account's token is refused
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/vehicle/api/user/info").openConnection();
        http.setRequestProperty("Authorization", token);
        // The body must carry code 415 for the deleted account.
        assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":415"));
    }

    /**
     * Sends a full back press, down then up, to the dialog's decor view, then lets 100 ms pass so
     * any dismissal has happened before the caller checks isShowing.
     */
    void pressBack(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }
}
