/*
 * Base for the app's Robolectric tests. Before each test it puts the process's statics back as a
 * fresh start would have them, starts a StubServer and writes the server's address into the app's
 * config preferences. After each test it stops the light SDK, drains the looper and stops the
 * server. The app's HTTP calls run on real OkHttp threads, while Robolectric's main looper only
 * moves when it is run, so every wait here alternates looper time with short real sleeps. Tests
 * call agreePrivacy and login, or loggedInWithPermissions, before building StartActivity, and call
 * recordPlayback before any sound so that played and asset match.
 */
package support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.StartActivity;
import com.aldanix.nav.http.ApiResponse;
import com.aldanix.nav.service.KeepAliveService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.api.ApiCallback;
import app.api.HttpUtil;
import app.api.NavApi;
import app.guide.GuideWindow;
import app.guide.NavWindow;
import app.guide.TrafficLightHelper;
import app.guide.NavWindowManager;
import app.light.LightController;
import app.location.GpsLocator;
import app.util.AudioPlayer;
import app.util.AudioUtil;
import app.util.BackgroundKillTimer;
import app.util.ClickThrottle;
import app.util.ThemeUtil;
import app.util.UserSettingsManager;
import app.util.ViewScaleUtil;
import app.util.VipManager;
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

    /**
     * A new server for each test, started in startServer and stopped in stopServer; some tests
     * stop it early so that requests fail.
     */
    protected StubServer server;
    /**
     * This test's Application, which Robolectric creates anew for each test while statics persist.
     */
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // State the process keeps in statics, made afresh as a new process would have it.
        resetWindows();
        // Robolectric reuses loaded classes across tests, so each of these statics would otherwise
        // carry the previous test's value or an object tied to its old Application.
        ClickThrottle.lastClickTime = 0;
        AudioPlayer.instance = null;
        AudioUtil.ttsVoice = 0;
        MainActivity.instance = null;
        VipManager.instance = null;
        BackgroundKillTimer.instance = null;
        UserSettingsManager.instance = null;
        NavWindow.suppressNextUpdate = false;
        NavWindow.isVideoModeNext = false;
        NavWindow.isScreenSwitching = false;
        TrafficLightHelper.pollPaused = false;
        GpsLocator.lastLocation = null;
        GpsLocator.allowRestart = true;
        ViewScaleUtil.horizontalScale = ViewScaleUtil.horizontalMinScale = ViewScaleUtil.horizontalMaxScale = -1f;
        ViewScaleUtil.verticalScale = ViewScaleUtil.verticalMinScale = ViewScaleUtil.verticalMaxScale = -1f;
        ViewScaleUtil.viewSizeCache.clear();
        ThemeUtil.themeMode = 1;
        ThemeUtil.nezaThemeReceived = false;
        ThemeUtil.cachedTheme = null;
        // EventBus keeps its default bus in a private static, and once that is null, getDefault()
        // builds a new bus with none of the earlier test's subscribers.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The same reset for KeepAliveService, whose instance field can't be reached directly from
        // here.
        Field service = KeepAliveService.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server = new StubServer();
        // Started with 0, and the URL written below is read from the server rather than built
        // here.
        server.start(0);
        // commit() writes synchronously, so base_url is saved before any app code in the test
        // reads it.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        // Called first, while the server still answers.
        LightController.stopSdk();
        // Replies still on their way land in this test, not in the next one's process state.
        for (int i = 0; i < 10; i++) idle(0);
        server.stop();
    }

    /** Runs the main looper (and its clock) and real time until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 s of real time. Each pass moves the looper clock 50 ms but takes at
        // least 10 ms of real time, so a full wait can run up to about 75 s of looper time.
        long end = System.currentTimeMillis() + 15_000;
        // The condition is checked before idling, so a condition that is already true returns at
        // once and moves no clock.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** The sources the host's MediaPlayer opened, once {@link #recordPlayback()} ran. */
    protected final List<DataSource> played = new ArrayList<>();

    /** Robolectric's MediaPlayer plays every source, a second long; an asset is named by its offset in the APK. */
    protected void recordPlayback() {
        // Asset sources reach the MediaPlayer as file descriptors, and naming them by offset makes
        // two opens of the same clip equal whatever descriptor each used.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Called for each source the shadow player opens: the source is recorded and given 1000 ms
        // of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** The source of an audio clip of the app's assets, as {@link #recordPlayback()} names it. */
    protected DataSource asset(String key) throws IOException {
        // The path must be exactly audio/<key>.MP3; openFd throws if the clip is missing or stored
        // compressed, which fails the test before any comparison.
        return DataSource.toDataSource("apk@" + app.getAssets().openFd("audio/" + key + ".MP3").getStartOffset());
    }

    /** Waits until none of the app's requests is on its way, then runs the replies' callbacks. */
    protected void waitForReplies() {
        HttpUtil http = HttpUtil.getInstance();
        // Call this after the app has sent its requests, because only calls that are running on
        // the two OkHttp clients are counted.
        waitFor("replies", () -> http.client.dispatcher().runningCallsCount() + http.unsafeClient.dispatcher().runningCallsCount() == 0);
        // idle(0) then runs whatever the finished calls left on the main looper.
        idle(0);
    }

    /** Runs the main looper for the given looper time, with a little real time for other threads. */
    protected void idle(long millis) {
        // Advances the looper clock by millis and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // A short real sleep lets network threads and other worker threads make progress and
            // post their work.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
        // Runs the tasks posted during the sleep that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in call of the server (e.g. "/stub/scan"), answered with its body. */
    protected String stub(String path) throws IOException {
        // A direct POST with an empty body to the stub server, outside the app's HTTP client; an
        // error status makes getInputStream throw IOException.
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
        // The QR's state ties the three steps together: it is fetched, marked scanned through the
        // stub, and then used to ask for the login state.
        AtomicReference<WechatQrData> qr = new AtomicReference<>();
        NavApi.getInstance().getLoginQrCode(callback(qr));
        waitFor("login QR", () -> qr.get() != null);
        stub("/stub/scan?state=" + qr.get().getState());
        AtomicReference<WechatLoginStateData> state = new AtomicReference<>();
        // Asked after the scan, so the returned state carries the authorization and the device id.
        NavApi.getInstance().getLoginState(qr.get().getState(), callback(state));
        waitFor("login state", () -> state.get() != null);
        SpHelper.putString("user", "user_authorization", state.get().getAuthorization());
        // The device id arrives as a string and is saved as a long, so a non-numeric id throws
        // NumberFormatException.
        SpHelper.putLong("device", "device_id_service", Long.parseLong(state.get().getDevice_id()));
    }

    /**
     * Bridges NavApi's callbacks to the waits: success stores the reply's data for the polling
     * condition, and failure throws with the error text.
     */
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
        // Robolectric removes the intent it returns, so each call gives the next intent, and null
        // once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The start with consent, login and both permissions: StartActivity drives the floating
     * windows and starts the engine, then finishes.
     */
    protected StartActivity startWithWindows() throws Exception {
        // Uses the launch intent the package manager resolves for this package, so StartActivity
        // receives what a launch from the home screen would give it.
        loggedInWithPermissions();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Half a second of looper time for the windows and the engine to come up while the network
        // threads answer.
        idle(500);
        // It finishes at once, leaving only the windows, as Android then destroys it.
        return start.pause().stop().destroy().get();
    }

    /** Consent, a login, and both permissions a person grants in the system settings. */
    protected void loggedInWithPermissions() throws IOException {
        agreePrivacy();
        login();
        // Makes Settings.canDrawOverlays report true.
        ShadowSettings.setCanDrawOverlays(true);
        // Grants the fine and coarse runtime location permissions on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The overlay windows are process singletons made from the Application; each test has its
     * own Application, so they are made again.
     */
    protected static void resetWindows() throws Exception {
        // window is a private field of the singleton that the Kotlin companion hands out, so it is
        // cleared by reflection.
        Field window = NavWindowManager.class.getDeclaredField("window");
        window.setAccessible(true);
        window.set(NavWindowManager.Companion.getInstance(), null);
        // The rest are plain statics that hold views built from an earlier Application.
        NavWindow.instance = null;
        NavWindow.floatWindow = null;
        NavWindow.navBarView = null;
        GuideWindow.instance = null;
    }

    /** A GPS fix through the platform's location manager: lon, lat, bearing, km/h. */
    protected void gps(double lon, double lat, float bearing, float kmh) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        fix.setBearing(bearing);
        // Location speed is in metres per second, so 36 km/h becomes 10 m/s.
        fix.setSpeed(kmh / 3.6f);
        fix.setAccuracy(5);
        // Both time stamps are set to now, so the fix carries the test's current wall-clock and
        // elapsed time.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered on the shadow manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    protected static View view(Activity activity, int id) {
        // Searches the whole window from the decor view down, and gives null when no view has the
        // id.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /** A private field of an app object (state a screen keeps to itself). */
    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found and the test fails with an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog fragment the activity shows under the tag, or null when none is showing. */
    protected static androidx.fragment.app.DialogFragment dialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Also gives null when the fragment exists but its Dialog has not been created yet or is
        // no longer showing, so a dismissed dialog counts as none.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** What a page's script does: window.AndroidBridge.invokeApp(action, paramJson) on the view's bridge. */
    protected void invokeApp(WebView webView, String action, String paramJson) throws Exception {
        // The object the app registered under that name with addJavascriptInterface, as
        // Robolectric's WebView shadow keeps it.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // getMethod finds only public methods, but setAccessible is still needed when the bridge's
        // own class is not public.
        Method invoke = bridge.getClass().getMethod("invokeApp", String.class, String.class);
        invoke.setAccessible(true);
        // An exception thrown by the bridge arrives wrapped in InvocationTargetException and fails
        // the test.
        invoke.invoke(bridge, action, paramJson);
        // Runs 50 ms of looper time, so any work the bridge posted to the main thread gets done.
        idle(50);
    }
}
