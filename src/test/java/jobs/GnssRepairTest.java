/*
 * Tests GnssFixRepairer as started by the engine on one car model. Each GNSS status with no usable
 * satellite runs a repair and schedules another every 10 s; a usable satellite cancels the
 * schedule and resets the count; and the repairs stop at a cap. Its state lives in statics
 * (repairRunning, repairAttempts and the repair task), and the After method stops the engine so
 * each test ends with it stopped. The model is set through ShadowBuild before startWithWindows,
 * because the model decides at start whether the repairer runs.
 */
package jobs;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import app.light.LightController;
import app.location.GnssFixRepairer;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the EP32 car the GPS start watches the satellites and resets the location mode while none is usable. */
public class GnssRepairTest extends AppTestCase {

    @After
    public void stopEngine() {
        LightController.stopSdk();
    }

    /**
     * One GPS-constellation satellite with id 7 and the given signal strength and elevation;
     * azimuth 0, with ephemeris, almanac and used-in-fix all marked true.
     */
    static GnssStatus satellite(float cn0, float elevation) {
        return new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, cn0, elevation, 0,
                true, true, true, false, 0, false, 0).build();
    }

    @Test
    public void noUsableSatelliteSchedulesRepairsUntilOneIsSeen() throws Exception {
        ShadowBuild.setModel("EP32");
        startWithWindows();
        assertTrue(GnssFixRepairer.repairRunning);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Strong but low: not usable, so a repair runs at once and the next is scheduled.
        shadowOf(lm).simulateGnssStatus(satellite(40, 10));
        // A short idle lets the status callback run the first repair and schedule the next.
        idle(10);
        assertEquals(1, GnssFixRepairer.repairAttempts);
        assertNotNull(GnssFixRepairer.getRepairTask());
        idle(10_000);
        // After the 10 s interval the scheduled repair runs, making the second attempt.
        assertEquals(2, GnssFixRepairer.repairAttempts);

        // A satellite of strength 30 at elevation 15 counts as usable where 40 at 10 did not, so
        // the schedule is cancelled and the count goes back to 0.
        shadowOf(lm).simulateGnssStatus(satellite(30, 15));
        idle(10);
        assertNull(GnssFixRepairer.getRepairTask());
        assertEquals(0, GnssFixRepairer.repairAttempts);

        LightController.stopSdk();
        assertFalse(GnssFixRepairer.repairRunning);
    }

    @Test
    public void repairsStopAtTheCap() throws Exception {
        ShadowBuild.setModel("EP32");
        startWithWindows();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(satellite(40, 10));
        // Fixes keep coming (away from any crossing), so only the repairs run, every 10 s.
        for (int i = 0; i < 12; i++) {
            // Fixes at this point keep location arriving far from any crossing, while the unusable
            // status stays in force.
            gps(114.0, 22.5, 0, 0);
            idle(50_000);
        }
        // Over 12 × 50 s = 600 s of repairs every 10 s the count stops at the cap of 60, and no
        // task remains scheduled.
        assertEquals(60, GnssFixRepairer.repairAttempts);
        assertNull(GnssFixRepairer.getRepairTask());

        shadowOf(lm).simulateGnssStatus(satellite(40, 10));
        idle(10);
        // A further unusable status after the cap neither runs a repair nor schedules one.
        assertEquals(60, GnssFixRepairer.repairAttempts);
        assertNull(GnssFixRepairer.getRepairTask());
    }

    @Test
    public void otherCarsAreNotWatched() throws Exception {
        ShadowBuild.setModel("Pixel");
        startWithWindows();
        // On any other model the start does not set up the repairer at all.
        assertFalse(GnssFixRepairer.repairRunning);
    }
}
