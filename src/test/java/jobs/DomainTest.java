/*
 * Covers DomainActivity, opened by a long press on the login screen's app name. It shows the
 * current base URL, refuses a blank entry or one without a scheme, and on save trims the entry,
 * stores it as the "config" base_url and finishes. The test then starts a second stub server and
 * stops the first, so the QR request succeeding proves NavApi reads the newly saved address.
 */
package jobs;

import android.content.Intent;
import android.widget.EditText;

import com.aldanix.nav.feature.main.DomainActivity;
import com.aldanix.nav.feature.main.LoginActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.api.NavApi;
import app.util.SpHelper;
import com.aldanix.nav.bean.WechatQrData;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server switch, from a long press on the login screen's app name. */
public class DomainTest extends AppTestCase {

    @Test
    public void longPressOpensTheSwitchAndSaveRedirectsRequests() throws Exception {
        agreePrivacy();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(view(login, R.id.tv_app_name).performLongClick());
        Intent intent = nextStartedActivity();
        assertEquals(DomainActivity.class.getName(), intent.getComponent().getClassName());
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class, intent).setup().get();
        EditText input = (EditText) view(domain, R.id.et_base_url);
        // The field starts out holding the base URL in use, here the first stub server's.
        assertEquals(server.baseUrl(), input.getText().toString());

        // Refused: empty and without a scheme; nothing is stored.
        input.setText("   ");
        view(domain, R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast("请输入域名"));
        // An entry without a scheme is refused too: the stored base_url stays the first server's
        // and the page stays open.
        input.setText("localhost:1");
        view(domain, R.id.btn_save).performClick();
        assertEquals(server.baseUrl(), SpHelper.getString("config", "base_url", ""));
        assertFalse(domain.isFinishing());

        // A second stand-in server takes the app's requests once saved; the first one is gone.
        stubserver.StubServer first = server;
        // start(0) picks a free port, so the new base URL differs from the stopped server's and a
        // request can only succeed if it uses the saved address.
        server = new stubserver.StubServer();
        server.start(0);
        first.stop();
        // The spaces around the address must be trimmed on save for the stored URL to work.
        input.setText(" " + server.baseUrl() + " ");
        view(domain, R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast("域名设置已保存"));
        assertTrue(domain.isFinishing());
        AtomicReference<WechatQrData> qr = new AtomicReference<>();
        NavApi.getInstance().getLoginQrCode(callback(qr));
        waitFor("QR from the new server", () -> qr.get() != null);
    }
}
