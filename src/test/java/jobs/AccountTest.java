/*
 * Checks the account screen reached from MainActivity's mine page, and the sync dialog that a tap
 * on the nickname opens. openAndSync builds the path every test shares: privacy agreement, login,
 * user info stored, profile opened, settings tapped, and the started intent rebuilt as a
 * controller held in a field. Each test then stubs a scan result on the server and waits for the
 * screen to react while it polls.
 */
package jobs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.aldanix.nav.feature.main.AccountManagementActivity;
import com.aldanix.nav.feature.main.MainActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account screen from the mine page, and the WeChat account sync. */
public class AccountTest extends AppTestCase {

    /**
     * Set by openAndSync and kept so a test can drive the screen's lifecycle after the dialog is
     * open.
     */
    ActivityController<AccountManagementActivity> controller;

    /** The mine page's settings button, then the sync QR of a tap on the nickname. */
    AccountManagementActivity openAndSync() throws Exception {
        agreePrivacy();
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login")).setup().get();
        // The mine page shows the stored user info, so the taps wait until login has saved it.
        waitFor("user info", () -> !SpHelper.getString("user", "user_info", "").isEmpty());
        view(main, R.id.fl_user_info).performClick();
        idle(100);
        view(main, R.id.mine_setting).performClick();
        // Under Robolectric the tap only records the intent, so the screen is built from that
        // intent and gets its extras.
        Intent intent = nextStartedActivity();
        assertEquals(AccountManagementActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(AccountManagementActivity.class, intent).setup();
        AccountManagementActivity account = controller.get();
        assertEquals("微信用户", ((TextView) view(account, R.id.tv_nickname)).getText().toString());
        // The tap is made only once the QR data has been preloaded, so the dialog opens with a QR
        // instead of racing the load.
        waitFor("sync QR preloaded", () -> field(account, "qrData") != null);
        view(account, R.id.ll_nickname).performClick();
        idle(100);
        assertNotNull(dialog(account, "WechatSyncInfoDialog"));
        return account;
    }

    @Test
    public void syncRefreshesTheName() throws Exception {
        AccountManagementActivity account = openAndSync();
        // The stubbed scan carries the new nickname, URL-encoded as UTF-8 so the non-ASCII text
        // survives the query string.
        stub("/stub/scan?nickname=" + URLEncoder.encode("新昵称", StandardCharsets.UTF_8));
        TextView name = (TextView) view(account, R.id.tv_nickname);
        waitFor("name synced", () -> name.getText().toString().equals("新昵称"));
        assertTrue(ShadowToast.showedToast("同步成功"));
    }

    @Test
    public void leavingTheScreenClosesTheSyncDialog() throws Exception {
        AccountManagementActivity account = openAndSync();
        // Left for another app; its state is saved before it stops, as Android did before 9.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().resume();
        // After restart and resume the dialog must stay closed, not be restored with the screen.
        idle(100);
        assertNull(dialog(account, "WechatSyncInfoDialog"));
    }

    @Test
    public void scanByAnotherAccountShowsToastAndNewQr() throws Exception {
        AccountManagementActivity account = openAndSync();
        // Kept for an identity check, because the replacement QR must be a different object, not
        // merely non-null.
        Object first = field(account, "qrData");
        stub("/stub/scan?openid=other");
        waitFor("mismatch", () -> ShadowToast.showedToast("扫码账号与登录账号不一致，无法同步"));
        waitFor("new QR", () -> field(account, "qrData") != null && field(account, "qrData") != first);
        // polling goes on with the new ticket
        stub("/stub/scan");
        // A scan with no openid override then succeeds, which proves the new QR's ticket is the
        // one being polled.
        waitFor("synced", () -> ShadowToast.showedToast("同步成功"));
    }
}
