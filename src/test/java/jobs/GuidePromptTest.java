/*
 * Drives toward three crossings in turn and checks the first one whose light is not in state 2 and
 * has at least 3 s left in its phase. There the nav bar must be in guide state 2, the speed tag
 * must show, and the app's player must hold the slow-down clip, with nothing more opened in the
 * next 1.5 s. The settings are saved with player type 1 before the start, so the start picks up
 * that player.
 */
package jobs;

import android.view.View;

import com.aldanix.light.bean.LightPhase;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.util.AppApplication;
import com.mojoxing.light.R;

import org.junit.Test;


import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.util.AudioPlayer;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The engine's guide on a drive: a red light ahead is spoken once and shown as slow-down advice. */
public class GuidePromptTest extends AppTestCase {

    @Test
    public void aRedLightAheadIsSpokenOnceAndShownAsSlowDown() throws Exception {
        recordPlayback();
        // The media player chosen in the saved settings, set up by the app's start.
        AppApplication.sdkInitialized = false;
        agreePrivacy();
        UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
        settings.getVoice().setPlayer_type(1);
        UserSettingsManager.getInstance().saveSettings(settings);
        startWithWindows();
        // The start loads the account's settings, and the floating-window text flag reading 1
        // shows they have arrived, so the drive waits for it.
        waitFor("account settings", () -> UserSettingsManager.getInstance().getSettings().getFloat_win().getFw_nav_text() == 1);

        // 20 m before crossing A, B or D at 36 km/h: 2 s to the line. Their 88 s cycles (green A 0-40,
        // B 20-55, D 45-90) leave one of them red or yellow for 5 s more at any time.
        for (double lon : new double[]{114.05, 114.055, 114.06}) {
            // Cleared for each crossing, so only this crossing's playback is counted.
            played.clear();
            // The fix is 0.0002 degrees of longitude short of the crossing, heading 90 at 36 km/h.
            gps(lon - 0.0002, 22.54, 90, 36);
            idle(1000); // fixes come a second apart
            LightPhase light = TrafficLightHelper.lightInfo.crossTlis[0].phases[0];
            // In state 3 the next phase's end counts, otherwise the current one's; an end 4,000 ms
            // from now gives 4000, which passes the check below.
            long notGreen = (light.curState == 3 ? light.nextEndTime : light.curEndTime) - System.currentTimeMillis();
            // A light in state 2, or one with under 3,000 ms left, can change before the asserts
            // run, so that crossing is skipped.
            if (light.curState == 2 || notGreen < 3000) continue;
            assertEquals(2, NavWindow.navBarView.lastGuideState);
            assertEquals(View.VISIBLE, NavWindow.floatWindow.getContentView().findViewById(R.id.iv_speed_tag).getVisibility());
            // The app's player has the clip; later polls open nothing more.
            assertEquals(asset("voice_speed_down_deng"), shadowOf(AudioPlayer.getInstance().mediaPlayer).getDataSource());
            int opened = played.size();
            // The count of opens must be the same after 1.5 s more, so the clip was opened only
            // once.
            idle(1500);
            assertEquals(opened, played.size());
            return;
        }
        fail("no red light ahead");
    }
}
