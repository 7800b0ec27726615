/*
 * Drives the broadcast settings page, MainActivity's first page, against the test server. openMain
 * logs in, clears the cached settings and waits for them to be fetched again; reopenMain opens the
 * screen and waits until the page has loaded its settings and its requests have answered. Taps go
 * through page, which looks ids up inside the content container, and slide, which dispatches a
 * touch. serverSettings reads the stored settings back through NavApi, so each check compares the
 * page with what was actually submitted.
 */
package jobs;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.aldanix.nav.bean.MessageEvent;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.feature.fragment.BroadcastSettingsFragment;
import com.aldanix.nav.feature.fragment.UserManualFragment;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.VipWebviewDialog;
import com.mojoxing.light.R;

import org.junit.Test;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import app.api.NavApi;
import app.guide.WindowUtil;
import app.util.SpHelper;
import app.util.UserSettingsManager;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The broadcast settings page, MainActivity's first page. */
public class BroadcastSettingsTest extends AppTestCase {

    /** Logged in with the stand-in's settings fetched, as LoginActivity leaves it; MainActivity opened. */
    MainActivity openMain() throws IOException {
        agreePrivacy();
        login();
        // Clearing the cache makes fetchUserSettings fetch again, so the wait below sees settings
        // from the server, not from an earlier test.
        UserSettingsManager.getInstance().clearCache();
        WindowUtil.fetchUserSettings();
        // The fetch stores its result under device_settings_service in the device preferences; an
        // empty value means it has not arrived.
        waitFor("settings", () -> SpHelper.getString("device", "device_settings_service", "").length() > 0);
        return reopenMain();
    }

    /** The screen reopenMain opened last. */
    ActivityController<MainActivity> screen;

    MainActivity reopenMain() {
        // The selected index is static, so it is reset to the first page or a page chosen in an
        // earlier test would open instead.
        MainActivity.selectedIndex = 0;
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The page fetches the settings again when it opens; a person taps once they are shown
        // (the campaign banner comes with them).
        waitFor("the page's settings", () -> page(main, R.id.iv_ad).getVisibility() == View.VISIBLE);
        // After the banner shows, one more second and the wait for replies let requests the page
        // started on opening finish before any tap.
        idle(1000);
        waitForReplies();
        return main;
    }

    /** A view of the page (the menu has ids of the same names). */
    static View page(MainActivity main, int id) {
        // Scoped to the content container because the menu uses the same ids, and a plain
        // findViewById on the activity could return the menu's view.
        return main.findViewById(R.id.fl_content_container).findViewById(id);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) page(main, id)).getText().toString();
    }

    /** A person's drag of the bar to the given progress: a touch down and up at that place. */
    static void slide(SeekBar bar, int progress) {
        // The touch point lies on the track inside the padding, in proportion to progress: width
        // 200, paddings 10 and 10, max 100, progress 40 gives 10 + 180 * 40 / 100 = 82.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up event uses the same down time and place as the down event, so the bar takes one
        // tap at that spot.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    UserSettingsData serverSettings() {
        // The callback fills a holder the lambda can write to; the wait ends once the reply has
        // set it.
        AtomicReference<UserSettingsData> settings = new AtomicReference<>();
        NavApi.getInstance().getSettings(callback(settings));
        waitFor("settings", () -> settings.get() != null);
        return settings.get();
    }

    @Test
    public void everyControlIsSavedSubmittedAndShownAgain() throws IOException {
        MainActivity main = openMain();
        assertEquals(BroadcastSettingsFragment.class, main.currentFragment.getClass());
        assertEquals(View.GONE, page(main, R.id.ll_byd_tip).getVisibility());

        // Each control submits the whole settings; a person's next tap comes after the last one landed.
        for (int control : new int[]{R.id.btn_simple, R.id.btn_voice_pause, R.id.btn_show_left, R.id.btn_always_show}) {
            page(main, control).performClick();
            waitForReplies();
        }
        SeekBar volume = (SeekBar) page(main, R.id.seekbar_volume);
        slide(volume, 40);
        // Polled on the server, because the slide submits the volume asynchronously and each check
        // makes a fresh request.
        waitFor("volume submitted", () -> serverSettings().getVoice().getVolume() == volume.getProgress());
        page(main, R.id.iv_switch_mute).performClick();
        waitFor("mute submitted", () -> serverSettings().getVoice().getMute() == 0);

        UserSettingsData stored = serverSettings();
        assertEquals(0, stored.getVoice().getMute());
        assertEquals(1, stored.getVoice().getLevel());
        assertEquals(volume.getProgress(), stored.getVoice().getVolume());
        assertEquals(1, stored.getMix().getLevel());
        assertEquals(1, stored.getFloat_win().getExpandMode());
        assertEquals(1, stored.getFloat_win().getDisplayMode());

        // The account on a fresh install: the page shows what the stand-in stored.
        main.finish();
        // Removing the cached settings makes the next open read them from the server, as a fresh
        // install would.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit().remove("device_settings_service").commit();
        main = openMain();
        // Hiding ll_broadcast_settings on the page is part of what the stored settings restore.
        assertEquals(View.GONE, page(main, R.id.ll_broadcast_settings).getVisibility());
        assertEquals("播报非常少，适合熟练或专注驾驶的司机", text(main, R.id.tv_level_desc));
        assertEquals("左侧保持，浮窗宽度向右展开", text(main, R.id.show_model_tv));
        assertEquals("始终显示浮窗，方便随时查看服务状态", text(main, R.id.alway_display_model));
        assertEquals(stored.getVoice().getVolume(), ((SeekBar) page(main, R.id.seekbar_volume)).getProgress());
    }

    @Test
    public void eyeAndSafetyAreVipOnly() throws IOException {
        MainActivity main = openMain();
        for (int id : new int[]{R.id.rl_dianziyan, R.id.rl_safe}) {
            page(main, id).performClick();
            idle(500);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("mainActivity") instanceof VipWebviewDialog);
            // Without VIP, each tap opens the VIP dialog and leaves the control on its no-VIP
            // background.
            assertEquals(R.drawable.bg_dianziyan_no_vip, shadowOf(page(main, id).getBackground()).getCreatedFromResId());
        }
        // The taps above left electronic-eye broadcast at 1 on the server, so the no-VIP taps
        // changed nothing.
        assertEquals(1, serverSettings().getVoice().getElectronic_eye_broadcast());

        server.setVip("wx_test", 30);
        main.finish();
        // The page reads VIP status only when it opens, so it is reopened after the server grants
        // it.
        main = reopenMain(); // the page again, VIP refreshed
        assertEquals(R.drawable.bg_segment_button_selected_10, shadowOf(page(main, R.id.rl_dianziyan).getBackground()).getCreatedFromResId());
        page(main, R.id.rl_dianziyan).performClick();
        idle(500);
        // With VIP the same tap turns electronic-eye broadcast off, and the server stores 0.
        assertEquals(0, serverSettings().getVoice().getElectronic_eye_broadcast());
    }

    @Test
    public void hiddenSettingsAppearAfterTenQuickTaps() throws IOException {
        shadowOf(app.getSystemService(DisplayManager.class));
        // A second display makes two in all, so only the second screen button shows below.
        ShadowDisplayManager.addDisplay("w480dp-h270dp");
        MainActivity main = openMain();
        View counter = page(main, R.id.click_counter_layout);
        // Nine taps and then a 1.5 s pause break the run; the tenth tap starts a new count, so the
        // hidden settings stay closed.
        for (int i = 0; i < 9; i++) counter.performClick();
        idle(1500);
        counter.performClick();
        assertEquals(View.GONE, page(main, R.id.hidden_settings_layout).getVisibility());
        // These taps run without moving the clock, so with the one before they make ten quick taps
        // and the hidden settings open.
        for (int i = 0; i < 9; i++) counter.performClick();
        assertEquals(View.VISIBLE, page(main, R.id.hidden_settings_layout).getVisibility());

        // One screen button per display.
        assertEquals(View.VISIBLE, page(main, R.id.btn_screen_two).getVisibility());
        assertEquals(View.GONE, page(main, R.id.btn_screen_three).getVisibility());
        page(main, R.id.btn_screen_two).performClick();
        page(main, R.id.gps_mode_two).performClick();
        page(main, R.id.screen_mode_two).performClick();
        // The second screen button stores 1 and the mode buttons store 2.
        assertEquals(1, SpHelper.getInt("display", "screen_num", 0));
        assertEquals(2, SpHelper.getInt("gps", "gps_model", 1));
        assertEquals(2, SpHelper.getInt("display", "screen_display_model", 1));
    }

    /** Media (low API) follows the system volume both ways, through VolumeChangeReceiver. */
    @Test
    public void lowApiMediaVolumeIsTheSystemVolume() throws IOException {
        // Every media source reports a 1000 ms duration so the player can prepare and play under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = openMain();
        idle(1000); // a person's tap, a while after the page opened
        page(main, R.id.btn_play_media_low).performClick();
        idle(1500);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int track = UserSettingsManager.getInstance().getSettings().getVoice().getTrack();
        int max = audio.getStreamMaxVolume(track);
        audio.setStreamVolume(track, max / 3, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle(1000);
        // System volume becomes the bar's percentage, truncated: with max 15, 15 / 3 = 5, and 5 /
        // 15 * 100 = 33.3 gives 33.
        int volume = (int) ((max / 3) / (float) max * 100);
        SeekBar bar = (SeekBar) page(main, R.id.seekbar_volume);
        assertEquals(volume, bar.getProgress());
        assertEquals(volume, serverSettings().getVoice().getVolume());

        slide(bar, 80);
        // The other way the bar's percentage is rounded to a stream step: max 15 and progress 80
        // give round(12.0) = 12.
        assertEquals(Math.round(max * bar.getProgress() / 100f), audio.getStreamVolume(track));
    }

    @Test
    public void bydTipOpensTheManualAndStaysClosed() throws IOException {
        // The model is set before the page opens, since the page checks it on opening to decide
        // whether the tip shows.
        ShadowBuild.setModel("BYD Tang");
        MainActivity main = openMain();
        waitFor("tip", () -> page(main, R.id.ll_byd_tip).getVisibility() == View.VISIBLE);
        assertEquals("每次都要手动打开？设置自启动，开机即用",
                ((TextView) ((TextSwitcher) page(main, R.id.byd_tips_switcher)).getCurrentView()).getText().toString());
        page(main, R.id.byd_goto_action).performClick();
        idle(500);
        assertTrue(main.currentFragment instanceof UserManualFragment);
        assertTrue(main.currentFragment.getArguments().getBoolean("byd"));

        // view, not page, finds the menu's entry, which brings the broadcast settings page back
        // after the manual.
        view(main, R.id.ll_broadcast_settings).performClick();
        idle(1000);
        page(main, R.id.icon_tip_close).performClick();
        assertEquals(View.GONE, page(main, R.id.ll_byd_tip).getVisibility());
        view(main, R.id.ll_broadcast_settings).performClick();
        idle(1000);
        // Once closed, the tip stays hidden when the page is shown again.
        assertEquals(View.GONE, page(main, R.id.ll_byd_tip).getVisibility());
    }

    /** A BYD 2.0 unit whose app was killed in the background: both tips take turns, until the screen closes. */
    @Test
    public void bydTipsStopTakingTurnsOnceTheScreenIsClosed() throws IOException {
        ShadowBuild.setModel("BYD Tang");
        MainActivity main = openMain();
        waitFor("tip", () -> page(main, R.id.ll_byd_tip).getVisibility() == View.VISIBLE);
        // The device type is changed after the page has shown the first tip, and the event makes
        // it check again, so a second tip joins the rotation.
        UserSettingsManager.getInstance().getSettings().setDevice_model_type("biyadi_2");
        EventBus.getDefault().post(new MessageEvent("bydCheck")); // as the server data refresh asks
        TextSwitcher tips = (TextSwitcher) page(main, R.id.byd_tips_switcher);
        waitFor("the second tip", () -> ((TextView) tips.getCurrentView()).getText().toString().equals("APP频繁退出？设置允许后台运行"));

        screen.pause().stop().destroy();
        View shown = tips.getCurrentView();
        idle(6_000); // past the next tip's 5 s
        // The same view after 6 s shows the switcher has stopped swapping tips once its screen was
        // destroyed.
        assertSame(shown, tips.getCurrentView());
    }
}
