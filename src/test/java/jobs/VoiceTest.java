/*
 * Checks how the app speaks its prompts, in Robolectric. A test logs in against the stub server,
 * starts StartActivity or MainActivity, calls AudioUtil.speak and then looks at what came out.
 * Text that has a clip is played by the MediaPlayer and is checked against the asset source that
 * recordPlayback recorded. Text with no clip is synthesised and waits in
 * SoundPoolUtil.pendingPlayTexts, and the SoundPool plays it once the test reports the file
 * loaded. Audio focus requests are read from the AudioManager shadow, and every test starts from
 * the audio statics that knowEveryClip resets.
 */
package jobs;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.StartActivity;
import com.aldanix.nav.util.AppApplication;
import com.mojoxing.light.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.AudioFocusHelper;
import app.util.AudioPlayer;
import app.util.AudioUtil;
import app.util.SoundPoolUtil;
import app.util.TtsCacheManager;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spoken prompts. */
public class VoiceTest extends AppTestCase {

    @Before
    public void knowEveryClip() throws Exception {
        // Comes first so that every source the MediaPlayer opens later in the test lands in
        // played.
        recordPlayback();
        // A fresh process: the player and the speech cache as the app has them before its start.
        AppApplication.sdkInitialized = false;
        // The player and pool from an earlier test are let go, because these statics outlive a
        // test in Robolectric's reused classes.
        AudioPlayer.getInstance().releasePlayer();
        SoundPoolUtil.release();
        AudioUtil.playerType = 1;
        AudioUtil.apiLevel = 1;
        // The private static instance can only be reached by reflection, and nulling it keeps the
        // earlier test's cache object from being reused.
        java.lang.reflect.Field cache = TtsCacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        UserSettingsManager.getInstance().clearCache();
        // Otherwise a listener that an earlier test set would still receive this test's events.
        SoundPoolUtil.playbackListener = null;
    }

    /** The settings page with the media player chosen under the hidden settings. */
    MainActivity mainWithMediaPlayer() throws IOException {
        // Consent and a saved login must be in place before the activity is built.
        agreePrivacy();
        login();
        MainActivity.selectedIndex = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        View counter = BroadcastSettingsTest.page(main, R.id.click_counter_layout);
        // Ten clicks on the counter open the hidden settings, and the media player button on that
        // page is clicked next.
        for (int i = 0; i < 10; i++) counter.performClick();
        BroadcastSettingsTest.page(main, R.id.btn_play_media).performClick();
        return main;
    }

    @Test
    public void mediaPlayerSpeaksTheTipClip() throws Exception {
        mainWithMediaPlayer();
        // Looper time for the tip to start, after which the last opened source must be its asset.
        idle(1500);
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        // asset() names the clip by its APK offset exactly as recordPlayback names opened sources,
        // so the two compare equal.
        assertEquals(asset("voice_set_tip"), played.get(played.size() - 1));
    }

    /** The player is set up at the app's start, so the windows speak before any page opens. */
    @Test
    public void startSetsUpThePlayerOfTheSavedSettings() throws Exception {
        agreePrivacy();
        login();
        UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
        // The player type is saved before StartActivity runs, so the player it sets up at the
        // start comes from these settings.
        settings.getVoice().setPlayer_type(1);
        UserSettingsManager.getInstance().saveSettings(settings);
        Robolectric.buildActivity(StartActivity.class).setup();
        // No page is opened, so the speech relies only on what StartActivity set up.
        AudioUtil.speak("请起步");
        idle(500);
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        assertEquals(asset("voice_go"), played.get(played.size() - 1));
    }

    @Test
    public void textWithoutClipIsSynthesisedOnceThenPlayedFromTheCache() throws Exception {
        agreePrivacy();
        login();
        Robolectric.buildActivity(StartActivity.class).setup();
        // StartActivity must have created the SoundPool, and its shadow is taken so the test can
        // drive loads by hand.
        assertNotNull(SoundPoolUtil.soundPool);
        ShadowSoundPool pool = shadowOf(SoundPoolUtil.soundPool);
        AudioUtil.speak("前方路口右转");
        // This text has no clip, so it waits for synthesis, and its file appears as a value in
        // pendingPlayTexts.
        waitFor("speech file", () -> !SoundPoolUtil.pendingPlayTexts.isEmpty());
        String file = SoundPoolUtil.pendingPlayTexts.values().iterator().next();
        // Robolectric's SoundPool shadow never finishes a load on its own, so reporting it loaded
        // is what lets the app play it.
        pool.notifyPathLoaded(file, true);
        assertTrue(pool.wasPathPlayed(file));

        // With the server gone, a second play of the same path can only come from the cached file,
        // and two playbacks show it was played again.
        server.stop();
        AudioUtil.speak("前方路口右转");
        waitFor("second play", () -> pool.getPathPlaybacks(file).size() == 2);
    }

    @Test
    public void speechThatCannotBeFetchedIsReportedToThePlaybackListener() throws Exception {
        agreePrivacy();
        login();
        Robolectric.buildActivity(StartActivity.class).setup();
        List<String> errors = new ArrayList<>();
        SoundPoolUtil.playbackListener = new SoundPoolUtil.PlaybackListener() {
            public void onPlayStart(String text) {}
            public void onPlayStop(String text) {}
            public void onTtsStart(String text) {}
            public void onPending(String text) {}
            public void onError(String text, String error) {
                errors.add(text);
            }
            public void onSoundLoaded(String path) {}
        };
        // Stopping the server makes the synthesis request fail, and the failure must reach onError
        // together with the spoken text.
        server.stop();
        AudioUtil.speak("前方路口右转");
        waitFor("error reported", () -> errors.contains("前方路口右转"));
    }

    @Test
    public void aReadyPromptDropsTheOneStillLoading() throws Exception {
        agreePrivacy();
        login();
        Robolectric.buildActivity(StartActivity.class).setup();
        ShadowSoundPool pool = shadowOf(SoundPoolUtil.soundPool);
        AudioUtil.speak("前方路口右转");
        waitFor("speech file", () -> !SoundPoolUtil.pendingPlayTexts.isEmpty());
        String ready = SoundPoolUtil.pendingPlayTexts.values().iterator().next();
        // The first prompt is loaded and played, and it stays cached.
        pool.notifyPathLoaded(ready, true);

        // The second prompt is never reported loaded, so it stays loading.
        AudioUtil.speak("前方路口左转");
        waitFor("second speech file", () -> !SoundPoolUtil.pendingPlayTexts.isEmpty());
        String loading = SoundPoolUtil.pendingPlayTexts.values().iterator().next();
        AudioUtil.speak("前方路口右转");
        // Speaking the cached text again plays it at once, giving a second playback of the ready
        // path.
        waitFor("ready prompt played", () -> pool.getPathPlaybacks(ready).size() == 2);
        // The late load is reported only now, and because the ready prompt replaced it, it must
        // not play.
        pool.notifyPathLoaded(loading, true);
        assertFalse(pool.wasPathPlayed(loading));
    }

    @Test
    public void audioFocusFollowsTheMixLevel() throws Exception {
        MainActivity main = mainWithMediaPlayer();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        // Each mix level is chosen on the settings page and followed by a prompt, so that the
        // focus request it makes gets recorded.
        BroadcastSettingsTest.page(main, R.id.btn_voice_pause).performClick();
        AudioUtil.speak("请起步");
        idle(500);
        // Pause asks for transient focus, which pauses other audio.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);

        BroadcastSettingsTest.page(main, R.id.btn_voice_down).performClick();
        AudioUtil.speak("请起步");
        idle(500);
        ShadowAudioManager.AudioFocusRequest duck = audio.getLastAudioFocusRequest();
        // Down asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, duck.durationHint);

        BroadcastSettingsTest.page(main, R.id.btn_voice_all).performClick();
        AudioUtil.speak("请起步");
        idle(500);
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        // Under all, the prompt still plays but makes no new focus request, so the last request is
        // the same object as the ducking one.
        assertSame(duck, audio.getLastAudioFocusRequest());
    }
}
