/*
 * Checks VoiceTypeChooseActivity against the stub server: the list of voice packages, picking a
 * free voice, the VIP gate on a paid voice, and the retry layout after a failed load.
 * tapChooseVoice logs in, opens MainActivity on its first tab and taps the choose-voice row. It
 * then returns the Intent that tap started, so each test builds the page from the same extras the
 * app passes. Rows are bound by calling the adapter's getView and clicking the returned view, so a
 * pick only happens if each bound row view carries its own click listener.
 */
package jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.VipWebviewDialog;
import com.aldanix.nav.feature.main.VoiceTypeChooseActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.util.AudioUtil;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The choose-voice page lists the server's voice packages, and a tap picks one. */
public class ChooseVoiceTest extends AppTestCase {

    Intent tapChooseVoice() throws Exception {
        agreePrivacy();
        login();
        // Clearing the settings cache makes the new MainActivity load settings afresh rather than
        // keep an earlier test's values.
        UserSettingsManager.getInstance().clearCache();
        MainActivity.selectedIndex = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of idle lets the first page finish loading before the choose-voice row is
        // looked up.
        idle(1000);
        BroadcastSettingsTest.page(main, R.id.choose_voice_ll).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(VoiceTypeChooseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsTheVoicePackages() throws Exception {
        VoiceTypeChooseActivity page = Robolectric.buildActivity(VoiceTypeChooseActivity.class, tapChooseVoice()).setup().get();
        ListView list = (ListView) view(page, R.id.list_view);
        // The adapter is set only once the packages arrive, so a null adapter means the list is
        // still loading.
        waitFor("voice packages", () -> list.getAdapter() != null);
        assertTrue(list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_voice_name)).getText().length() > 0);
        // On a successful load the no-network layout stays hidden.
        assertEquals(View.GONE, view(page, R.id.ll_no_network).getVisibility());
    }

    @Test
    public void tappingAVoicePicksItAndAVipVoiceNeedsVip() throws Exception {
        VoiceTypeChooseActivity page = Robolectric.buildActivity(VoiceTypeChooseActivity.class, tapChooseVoice()).setup().get();
        ListView list = (ListView) view(page, R.id.list_view);
        waitFor("voice packages", () -> list.getAdapter() != null);
        // Row 1 is a free voice: the click sets AudioUtil.ttsVoice to 1 and flags the settings as
        // changed.
        list.getAdapter().getView(1, null, list).performClick();
        waitFor("voice 1 chosen", () -> AudioUtil.ttsVoice == 1);
        assertTrue(UserSettingsManager.getInstance().settingsChanged);
        // Binding rows 1 and 0 again shows the check mark moved: only the picked row shows it.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.iv_voice_checked).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_voice_checked).getVisibility());

        // 活力女声 is VIP-only: unpaid, the VIP page opens and the voice stays.
        list.getAdapter().getView(2, null, list).performClick();
        // The VIP page opens under the activity's "voiceTypeChoose" tag, and the refused voice
        // leaves ttsVoice at 1.
        waitFor("VIP page", () -> page.getSupportFragmentManager().findFragmentByTag("voiceTypeChoose") instanceof VipWebviewDialog);
        assertEquals(1, AudioUtil.ttsVoice);
    }

    @Test
    public void failureShowsTheRetryLayoutAndRetryLoads() throws Exception {
        Intent intent = tapChooseVoice();
        // Keeping the port lets the server restart at the address the app already uses, so the
        // retry reaches it without any base URL change.
        int port = server.port();
        server.stop();
        VoiceTypeChooseActivity page = Robolectric.buildActivity(VoiceTypeChooseActivity.class, intent).setup().get();
        waitFor("retry layout", () -> view(page, R.id.ll_no_network).getVisibility() == View.VISIBLE);
        // Some error toast must have been shown; its text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());

        server.start(port);
        // With the server back on the same port, the retry button must load the list and hide the
        // no-network layout again.
        view(page, R.id.btn_retry).performClick();
        ListView list = (ListView) view(page, R.id.list_view);
        waitFor("voice packages", () -> list.getAdapter() != null);
        assertEquals(View.GONE, view(page, R.id.ll_no_network).getVisibility());
    }
}
