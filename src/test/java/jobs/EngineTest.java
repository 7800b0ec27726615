package jobs;

import com.aldanix.light.LightHandler;
import com.aldanix.light.bean.LightInfoResult;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import app.guide.TrafficLightHelper;
import app.guide.WindowUtil;
import app.light.LightController;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: LightController over the engine stand-in, fed by GpsLocator, configured from the settings. */
public class EngineTest extends AppTestCase {

    @Test
    public void startFeedsFixesToTheEngineAndPushesTheSettings() throws Exception {
        startWithWindows();
        assertTrue(LightController.sdkStartTime > 0);

        // A fix ~308 m before crossing B heading east: the poll reads the crossing ahead.
        gps(114.052000, 22.540100, 92, 40);
        idle(600);
        LightInfoResult info = TrafficLightHelper.lightInfo;
        assertEquals(0, info.status);
        assertEquals(308, info.crossTlis[0].dist, 2);
        assertEquals(60, info.crossTlis[0].spdLimit);
        assertEquals(0, info.crossTlis[0].events.length);

        // VIP: the refresh pushes the stored camera setting, and the engine reports B's camera.
        server.setVip("wx_test", 30);
        WindowUtil.refreshServerData();
        waitFor("camera reported", () -> TrafficLightHelper.lightInfo.crossTlis.length > 0
                && TrafficLightHelper.lightInfo.crossTlis[0].events.length == 1);
        String log = new String(Files.readAllBytes(LightController.getLogDir().listFiles()[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("\"camera\":1"));

        LightController.stopSdk();
        assertEquals(2, LightHandler.getInstance().nativeGetLightInfo().status);
    }
}
