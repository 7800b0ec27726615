/*
 * Checks the app's start after boot and its handling of screen sleep and wake. A boot broadcast
 * must start KeepAliveService, which holds a wake lock, runs in the foreground, shows the nav
 * window and posts notifications the server sends. A screen-off broadcast hides the windows, and a
 * screen-on broadcast starts StartActivity after a fixed delay. The service controller is a field
 * so stopAll can destroy a service a test left running.
 */
package jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.aldanix.nav.feature.main.StartActivity;
import com.aldanix.nav.service.KeepAliveService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.light.LightController;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After boot the app comes back on its own; the keep-alive service shows the server's notifications. */
public class BackgroundTest extends AppTestCase {

    ServiceController<KeepAliveService> service;

    /**
     * Runs after each test so neither a running service and its wake lock nor the light SDK
     * carries into the next test.
     */
    @After
    public void stopAll() {
        if (service != null) service.destroy();
        LightController.stopSdk();
    }

    @Test
    public void bootStartsServiceAndWindowsAndServerNotificationsAreShown() throws Exception {
        loggedInWithPermissions();
        // The server is asked to send one notification with the expected title after a delay, for
        // the service to fetch and post.
        stub("/stub/notify?delay=1&title=" + URLEncoder.encode("限行提醒", StandardCharsets.UTF_8) + "&content=x");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Advances the clock 2.1 s so work the boot receiver posts with a delay has run before the
        // started service is read.
        idle(2100);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());
        // Android runs the service it was asked for.
        service = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
        // The foreground notification and the held wake lock are what keep the service alive in
        // the background.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor("nav window", () -> NavWindow.getInstance().isWindowShowing());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("server notification", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "限行提醒".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        service.destroy();
        // Cleared so stopAll does not destroy the service a second time.
        service = null;
        // Destroying the service must release its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void screenOffHidesTheWindowsAndScreenOnStartsTheAppFiveSecondsLater() throws Exception {
        startWithWindows();
        gps(114.052000, 22.540100, 92, 40);
        waitFor("nav bar", () -> NavWindow.getInstance().isNavBarShowing());
        while (nextStartedActivity() != null) ;

        // The head unit sleeps with its screen: no poll shows the bar again meanwhile.
        TrafficLightHelper.cancelPoll();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Zero idle runs the broadcast's pending main-thread work without moving the clock.
        idle(0);
        assertFalse(NavWindow.getInstance().isWindowShowing());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // 4.9 s in, nothing may have started yet; after 200 ms more StartActivity must have, which
        // pins the delay between 4.9 and 5.1 s.
        idle(4900);
        assertEquals(null, nextStartedActivity());
        idle(200);
        Intent start = nextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("wakeUpReceiver", start.getStringExtra("from"));
    }
}
