/*
 * Exercises NavApi's request path against the stub server and against a local HttpServer. A
 * request refused with status 499 for a skewed clock must make DeviceInfo adopt the server's time
 * so the next request passes. A reply whose body is not JSON must reach the callback's onFailure
 * with the parser's error text. outcome turns either callback result into one string in an
 * AtomicReference, which the tests poll with waitFor.
 */
package jobs;

import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.http.ApiResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.DeviceInfo;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP layer under every job: a request the server refuses for a wrong clock (499) syncs the server time;
 * a reply that is no JSON reaches the caller as a failure.
 */
public class ClockSkewTest extends AppTestCase {

    /** The request's outcome: the failure's message, or "accepted". */
    static ApiCallback<UserInfoData> outcome(AtomicReference<String> failure) {
        // A success writes the marker "accepted", so an unexpected success in the 499 test fails
        // the contains check and shows that marker as the message.
        return new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> response) {
                failure.set("accepted");
            }

            @Override
            public void onFailure(String error) {
                failure.set(error);
            }
        };
    }

    @Test
    public void refusedForAWrongClockThenSyncedAndAccepted() throws Exception {
        agreePrivacy();
        login();
        stub("/stub/skew?seconds=60");
        // The app's clock an hour behind the server's.
        DeviceInfo.syncServerTime(System.currentTimeMillis() / 1000 - 3600);
        // The failure reference stays null until a callback runs, which is what the following wait
        // polls for.
        AtomicReference<String> failure = new AtomicReference<>();
        NavApi.getInstance().getUserInfo(outcome(failure));
        waitFor("refusal", () -> failure.get() != null);
        // The failure text doubles as the assertion message, so a failing run shows what the app
        // reported.
        assertTrue(failure.get(), failure.get().contains("499"));

        // The sync counts once the app's clock is within one minute of the wall clock, undoing the
        // hour-long offset set above.
        waitFor("server time synced", () -> Math.abs(DeviceInfo.getCurrentTime() - System.currentTimeMillis()) < 60_000);
        AtomicReference<UserInfoData> info = new AtomicReference<>();
        NavApi.getInstance().getUserInfo(callback(info));
        waitFor("accepted", () -> info.get() != null);
        // The second request with the synced clock must succeed and carry the account's nickname.
        assertNotNull(info.get().getUser().getNickname());
    }

    @Test
    public void aReplyThatIsNoJsonReachesTheCallerAsAFailure() throws Exception {
        // A gateway's error page in front of the server, sent as JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers status 200 with an HTML body labelled as JSON, so only the body parse
        // can fail.
        gateway.createContext("/", ex -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        try {
            // Pointing base_url in the "config" preferences at the gateway's free port sends
            // NavApi's next request there; commit writes at once, before the request is made.
            app.getSharedPreferences("config", 0).edit().putString("base_url", "http://127.0.0.1:" + gateway.getAddress().getPort()).commit();
            AtomicReference<String> failure = new AtomicReference<>();
            NavApi.getInstance().getUserInfo(outcome(failure));
            waitFor("failure", () -> failure.get() != null);
            assertEquals("JSON解析失败", failure.get());
        } finally {
            // Runs even when an assertion fails, so the local server never outlives the test.
            gateway.stop(0);
        }
    }
}
