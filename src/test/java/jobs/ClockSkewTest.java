package jobs;

import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.http.ApiResponse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.DeviceInfo;
import support.AppTestCase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The HTTP layer under every job: a request the server refuses for a wrong clock (499) syncs the server time. */
public class ClockSkewTest extends AppTestCase {

    @Test
    public void refusedForAWrongClockThenSyncedAndAccepted() throws Exception {
        agreePrivacy();
        login();
        stub("/stub/skew?seconds=60");
        // The app's clock an hour behind the server's.
        DeviceInfo.syncServerTime(System.currentTimeMillis() / 1000 - 3600);
        AtomicReference<String> failure = new AtomicReference<>();
        NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> response) {
                failure.set("accepted");
            }

            @Override
            public void onFailure(String error) {
                failure.set(error);
            }
        });
        waitFor("refusal", () -> failure.get() != null);
        assertTrue(failure.get(), failure.get().contains("499"));

        waitFor("server time synced", () -> Math.abs(DeviceInfo.getCurrentTime() - System.currentTimeMillis()) < 60_000);
        AtomicReference<UserInfoData> info = new AtomicReference<>();
        NavApi.getInstance().getUserInfo(callback(info));
        waitFor("accepted", () -> info.get() != null);
        assertNotNull(info.get().getUser().getNickname());
    }
}
