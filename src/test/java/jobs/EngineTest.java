/*
 * Runs LightController against the engine with GPS fixes fed by the gps helper and settings from
 * the stub server. startWithWindows starts the engine and its windows, and each fix is followed by
 * an idle so the poll can copy the engine's result into TrafficLightHelper.lightInfo. The tests
 * check the crossing read ahead of a fix, the camera setting pushed after a VIP refresh, and that
 * a stopped engine leaves no GPS listener even after the lost-location delay. They also check that
 * a lost-location check falling inside the reverse-camera pause still leads to a restart once the
 * pause ends.
 */
package jobs;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

import com.aldanix.light.LightHandler;
import com.aldanix.light.bean.LightInfoResult;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.guide.TrafficLightHelper;
import app.guide.WindowUtil;
import app.light.LightController;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LightController over the engine stand-in, fed by GpsLocator, configured from the settings. */
public class EngineTest extends AppTestCase {

    @Test
    public void startFeedsFixesToTheEngineAndPushesTheSettings() throws Exception {
        startWithWindows();
        assertTrue(LightController.sdkStartTime > 0);

        // A fix ~308 m before crossing B heading east: the poll reads the crossing ahead.
        gps(114.052000, 22.540100, 92, 40);
        // 600 ms gives the poll time to run after the fix before the result is read.
        idle(600);
        LightInfoResult info = TrafficLightHelper.lightInfo;
        assertEquals(0, info.status);
        // The distance to the crossing is compared with 2 m of tolerance; status 0 and no events
        // mean a plain crossing ahead.
        assertEquals(308, info.crossTlis[0].dist, 2);
        assertEquals(60, info.crossTlis[0].spdLimit);
        assertEquals(0, info.crossTlis[0].events.length);

        // VIP: the refresh pushes the stored camera setting, and the engine reports B's camera.
        server.setVip("wx_test", 30);
        // After the account is made VIP on the stub server, the refresh must push the stored
        // camera setting to the engine.
        WindowUtil.refreshServerData();
        waitFor("camera reported", () -> TrafficLightHelper.lightInfo.crossTlis.length > 0
                && TrafficLightHelper.lightInfo.crossTlis[0].events.length == 1);
        // The engine log's first file must record the camera setting as 1 in its JSON.
        String log = new String(Files.readAllBytes(LightController.getLogDir().listFiles()[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("\"camera\":1"));

        LightController.stopSdk();
        // After stopSdk the engine's own status reads 2, not the 0 seen while running.
        assertEquals(2, LightHandler.getInstance().nativeGetLightInfo().status);
    }

    List<LocationListener> gpsListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void aStoppedEngineKeepsTheGpsOff() throws Exception {
        startWithWindows();
        gps(114.052000, 22.540100, 92, 40);
        idle(600);
        LightController.stopSdk();
        // Stopping must remove the GPS listener right away.
        assertTrue(gpsListeners().isEmpty());
        // Past the lost-location check that the last fix armed.
        idle(65_000);
        // Even after the check armed by the last fix has fired, no listener comes back.
        assertTrue(gpsListeners().isEmpty());
    }

    @Test
    public void locationLostDuringTheReverseCameraIsRecoveredAfterIt() throws Exception {
        startWithWindows();
        gps(114.052000, 22.540100, 92, 40);
        idle(600);
        // The reverse camera pauses the poll; the lost-location check comes meanwhile.
        app.sendBroadcast(new Intent("byd.intent.action.AUTO_VIDEO_ON").putExtra("byd.intent.extra.auto_video_on", 1));
        // The reverse-camera broadcast with extra 1 pauses the poll; 61 s of idle lets the
        // lost-location check come due during the pause, and the same action with extra 0 ends it.
        idle(61_000);
        app.sendBroadcast(new Intent("byd.intent.action.AUTO_VIDEO_ON").putExtra("byd.intent.extra.auto_video_on", 0));
        idle(100);
        // Drains every activity start queued so far, so only a start caused after the pause is
        // read below.
        while (nextStartedActivity() != null) {
        }
        idle(62_000);
        // 62 s after the pause the recovered check must start an activity whose "from" extra is
        // "location_lost".
        Intent restart = nextStartedActivity();
        assertEquals("location_lost", restart == null ? null : restart.getStringExtra("from"));
    }
}
