package support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.http.ApiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.SpHelper;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: the backend's stand-in on a loopback port with the app's own server setting
 * ({@code config/base_url}) pointed at it, and waits that run the main looper while real
 * network threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer();
        server.start(0);
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its clock) and real time until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Runs the main looper for the given looper time, with a little real time for other threads. */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in call of the server (e.g. "/stub/scan"), answered with its body. */
    protected String stub(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Consent given, as PrivacyAgreementDialogFragment saves it. */
    protected void agreePrivacy() {
        SpHelper.putBoolean("privacy", "privacy_agreed", true);
    }

    /**
     * A WeChat QR login through the app's own NavApi and the stand-in's scan; the token and device
     * id are saved under the keys LoginActivity uses.
     */
    protected void login() throws IOException {
        AtomicReference<WechatQrData> qr = new AtomicReference<>();
        NavApi.getInstance().getLoginQrCode(callback(qr));
        waitFor("login QR", () -> qr.get() != null);
        stub("/stub/scan?state=" + qr.get().getState());
        AtomicReference<WechatLoginStateData> state = new AtomicReference<>();
        NavApi.getInstance().getLoginState(qr.get().getState(), callback(state));
        waitFor("login state", () -> state.get() != null);
        SpHelper.putString("user", "user_authorization", state.get().getAuthorization());
        SpHelper.putLong("device", "device_id_service", Long.parseLong(state.get().getDevice_id()));
    }

    protected static <T> ApiCallback<T> callback(AtomicReference<T> result) {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(ApiResponse<T> response) {
                result.set(response.getData());
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        };
    }

    /** The next activity the app started, as Android would resolve its intent. */
    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static View view(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }
}
