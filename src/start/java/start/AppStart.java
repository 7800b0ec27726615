/*
 * Runs the app inside Robolectric as a scripted session. main checks that the manifest's classes
 * exist, then runs the start test through JUnit; start sets up the device, the audio shadows, the
 * HTTP server and the settings pages, opens the launcher activity, and feeds each input line to
 * act, with settle running the app and printing after every step. The methods share the activity
 * stack, the outside intent for another app's page in front, the running services, and counters
 * that let print report only toasts, logs, clips and notifications new since its last call.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.location.GnssStatus;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: the Application from the manifest, then the
 * activity that answers the MAIN/LAUNCHER intent, driven through its lifecycle. After each step it
 * prints what a person would see: the activity in front, the windows (activities, dialogs,
 * overlays) with their visible texts and images, toasts, notifications and the clips played. Lines
 * read from standard input act as a person, at a person's pace (the app's clock follows real time):
 * {@code tap <text|id>}, {@code long <text|id>}, {@code drag <id> <dx> <dy>}, {@code hold <id> <seconds>},
 * {@code type <id> [text]}, {@code back}, {@code launch}, {@code wait <seconds>}, {@code scan}, {@code stub <path>},
 * {@code grant overlay|location|<permission>}, {@code gps <lon> <lat> <bearing> <km/h>},
 * {@code gnss <satellites> <cn0> <elevation>}, {@code broadcast <action>}, {@code quit}. The backend server's stand-in (stubs/server) runs on a
 * loopback port and the app's {@code config/base_url} setting points at it; {@code scan} stands for
 * the phone's WeChat scan of the QR code shown last, {@code stub} another stand-in call (e.g.
 * {@code stub /stub/version?version=9.9.9}). The head unit is told by the environment:
 * HEAD_UNIT_MAKER, HEAD_UNIT_MODEL, HEAD_UNIT_PRODUCT and HEAD_UNIT_APPS (installed packages, comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HeardSoundPool.class, AppStart.HeardMediaPlayer.class})
public class AppStart {

    static final String MANIFEST = "src/main/AndroidManifest.xml";
    static final String NS = "http://schemas.android.com/apk/res/android";

    // Reads the manifest's application name and every activity name and loads each class; a name
    // beginning with a dot is relative to com.mojoxing.light, so ".MainActivity" loads as
    // com.mojoxing.light.MainActivity. An absent android:name reads as an empty string and is
    // skipped. Any class that fails to load ends the run with exit status 1 before Robolectric
    // starts.
    public static void main(String[] args) throws Exception {
        List<String> missing = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        // Takes the first application element; a manifest without one leaves app null and the next
        // line throws NullPointerException.
        Element app = (Element) factory.newDocumentBuilder().parse(new File(MANIFEST)).getElementsByTagName("application").item(0);
        NodeList activities = app.getElementsByTagName("activity");
        List<String> parts = new ArrayList<>();
        parts.add(app.getAttributeNS(NS, "name"));
        for (int i = 0; i < activities.getLength(); i++) {
            parts.add(((Element) activities.item(i)).getAttributeNS(NS, "name"));
        }
        for (String part : parts) {
            try {
                if (!part.isEmpty()) Class.forName(part.startsWith(".") ? "com.mojoxing.light" + part : part);
            } catch (ClassNotFoundException e) {
                missing.add(part);
            }
        }
        if (!missing.isEmpty()) {
            System.out.println("Not in the build yet, so the app can't start: " + missing);
            System.exit(1);
        }
        // Running the class through JUnitCore lets RobolectricTestRunner build the Android sandbox
        // and apply the @Config shadows before start runs; each failure's trace is printed and the
        // exit status is 0 only when every test passed.
        org.junit.runner.Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** How long the app runs after an action before the next line, in seconds. */
    static final double BRIEF = 0.2;
    /** The clips played (asset or file), in order, as the host's SoundPool and MediaPlayer report them. */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /** The app's audio assets by their place in the APK, so a clip opened from it is known by name. */
    static final Map<Long, String> clips = new HashMap<>();

    // Controllers of the app's activities, bottom first, with top() the last entry; open appends
    // and run removes entries whose activity is finishing.
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // Controllers of running services keyed by class name, so a second start of the same class
    // reaches the existing instance.
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Last printed title and text per notification, keyed tag/id; print reports a notification
    // only when its text differs from the stored one.
    final Map<String, String> notified = new HashMap<>();
    // Log tags to print, START_LOG split at commas: START_LOG=Nav,Sound gives [Nav, Sound].
    final List<String> logTags = java.util.Arrays.asList(System.getenv().getOrDefault("START_LOG", "").split(","));
    final StubServer server = new StubServer();
    // Intent of another app's page now in front, set by open and cleared by back, launch or a
    // grant that answers the permission dialog; while set, the top activity stays stopped and
    // appWindow returns null.
    Intent outside;
    // toasts and logged count the toasts and log lines already printed; starts numbers service
    // start commands, so the first start gets id 1.
    int toasts, starts, logged;
    // The screen text printed last, so an unchanged screen is not printed again.
    String lastScreen = "";
    /** The real time (System.nanoTime) up to which the app's clock has run. */
    long clock = System.nanoTime();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The head unit: its maker, model and product, and the car's apps installed on it.
        if (System.getenv("HEAD_UNIT_MAKER") != null) {
            ShadowBuild.setManufacturer(System.getenv("HEAD_UNIT_MAKER"));
            ShadowBuild.setBrand(System.getenv("HEAD_UNIT_MAKER"));
        }
        if (System.getenv("HEAD_UNIT_MODEL") != null) ShadowBuild.setModel(System.getenv("HEAD_UNIT_MODEL"));
        if (System.getenv("HEAD_UNIT_PRODUCT") != null) ShadowBuild.setProduct(System.getenv("HEAD_UNIT_PRODUCT"));
        // Names are trimmed, so "a, b" installs a and b; an unset or empty HEAD_UNIT_APPS splits
        // to one empty name, which the isEmpty check skips.
        for (String name : System.getenv().getOrDefault("HEAD_UNIT_APPS", "").split(",")) {
            android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
            installed.packageName = name.trim();
            if (!installed.packageName.isEmpty()) shadowOf(app.getPackageManager()).installPackage(installed);
        }
        System.out.println("Head unit: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")"
                + (System.getenv("HEAD_UNIT_APPS") != null ? ", apps: " + System.getenv("HEAD_UNIT_APPS") : ""));
        // The app's log lines of the tags START_LOG names (its logcat, which the app writes when told to).
        if (System.getenv("START_LOG") != null) ReflectionHelpers.setStaticField(app.getClassLoader().loadClass("app.util.AppLog"), "debugEnabled", true);
        // What is played: the host's MediaPlayer plays every source for a second; an asset by its name.
        for (String clip : app.getAssets().list("audio")) {
            // What the app later hands to SoundPool or MediaPlayer is a descriptor with an offset,
            // not a name, so each asset is recorded by its start offset inside the APK.
            try (AssetFileDescriptor fd = app.getAssets().openFd("audio/" + clip)) {
                clips.put(fd.getStartOffset(), "audio/" + clip);
            }
        }
        // An fd data source is then named by its asset, so heard lists audio/<name>; an offset not
        // in clips shows as fd@<offset>.
        DataSource.setFileDescriptorTransform((fd, offset) -> clips.getOrDefault(offset, "fd@" + offset));
        // Every source reports a 1000 ms duration and no preparation delay, so a started clip
        // completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The backend's stand-in on a loopback port; the app's own server setting points at it.
        server.start(0);
        // commit writes synchronously, so base_url is stored before the first activity is opened.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
        System.out.println("Server stand-in: " + server.baseUrl());
        // The device's own settings app, where the app sends the person for its permissions.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        // Registers a settings activity in another package, so the intents below resolve outside
        // the app and open records them as another app's page instead of dropping them.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        for (String action : new String[]{Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS}) {
            // Each action gets one filter without and one with the package data scheme, so an
            // intent carrying a package: URI resolves as well as a bare one.
            for (boolean withPackage : new boolean[]{false, true}) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (withPackage) filter.addDataScheme("package");
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
            }
        }
        // open builds the launcher activity through create and resume, and settle then runs the
        // app for one second and prints the first screen before any input is read.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle(1);
        // The person's lines, read as they come; the app runs on while none is waiting.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks on this thread, not in the main loop; end of input queues quit, so a
        // piped script ends the session after its last line.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String read; (read = in.readLine()) != null; ) lines.add(read);
            } catch (java.io.IOException ignored) {
            }
            lines.add("quit");
        });
        // Marked daemon so a readLine still blocked on input does not keep the JVM alive after the
        // test returns.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // poll does not wait: with no line queued the app runs 0.1 s and prints, so timers,
            // services and the server keep working while the person is idle.
            String line = lines.poll();
            if (line == null) {
                settle(0.1);
                continue;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed, so scripts
            // can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            act(line);
            // wait already settles for its own duration, so it gets no extra BRIEF run.
            if (!line.startsWith("wait")) settle(BRIEF);
        }
        // Reached only through quit; an exception from act or settle ends the test before this
        // line.
        server.stop();
    }

    // words keeps at most three parts and target is everything after the first space: "type name
    // Ann Lee" gives words [type, name, Ann Lee] and target "name Ann Lee", while "tap Sign in"
    // gives target "Sign in", a multi-word text.
    void act(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String target = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "tap":
            case "long": {
                // The target is matched against ids and texts in the windows a finger can reach,
                // topmost first.
                View view = find(target);
                if (view == null) {
                    System.out.println("  nothing to " + words[0] + " in front: " + target);
                } else if (words[0].equals("tap")) {
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    // The loop above climbs from the matched view to its nearest clickable
                    // ancestor, so a label inside a clickable row clicks the row; with none
                    // clickable, the outermost view gets the click.
                    view.performClick();
                } else {
                    while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    // A long press climbs the same way, to the nearest long-clickable ancestor.
                    view.performLongClick();
                }
                break;
            }
            case "drag":
            case "hold": {
                // A finger on the view: down, then moves (drag <id> <dx> <dy>) or stillness (hold <id> <seconds>), then up.
                String[] v = target.split("\\s+");
                // The target is split on spaces here, so drag and hold can name only a one-word id
                // or text.
                View view = find(v[0]);
                // drag needs id, dx and dy (3 words), hold needs id and seconds (2); fewer prints
                // the same message as a missing view.
                if (view == null || v.length < (words[0].equals("drag") ? 3 : 2)) {
                    System.out.println("  nothing to " + words[0] + " in front: " + target);
                    break;
                }
                // Scrolled into sight first, as a person would.
                view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                // The finger goes to the view's centre in screen coordinates: a view at 40,100
                // sized 200×60 is touched at 140,130.
                float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                // Only x moves, to the thumb's centre: left edge plus left padding minus the thumb
                // offset plus the thumb bounds' centre; y stays at the view's middle.
                if (view instanceof AbsSeekBar) {
                    // On a seek bar the finger takes the thumb.
                    x = at[0] + view.getPaddingLeft() - ((AbsSeekBar) view).getThumbOffset() + ((AbsSeekBar) view).getThumb().getBounds().centerX();
                }
                boolean drag = words[0].equals("drag");
                float dx = drag ? Float.parseFloat(v[1]) : 0, dy = drag ? Float.parseFloat(v[2]) : 0;
                // A drag is ten moves 0.03 s apart, about 0.3 s in all, each a tenth of the way,
                // so drag bar 100 0 moves 10 px per step; a hold is one pause of the given seconds
                // with no move.
                int steps = drag ? 10 : 1;
                // One down time shared by every event, as all events of one gesture carry the time
                // the finger went down.
                long down = SystemClock.uptimeMillis();
                // Events go to the root of the view's window, so the window's own dispatch decides
                // which view receives them.
                touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
                for (int i = 1; i <= steps; i++) {
                    run(drag ? 0.03 : Double.parseDouble(v[1]));
                    if (drag) touch(view.getRootView(), down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
                }
                // Up is at the end point x+dx, y+dy, which for a hold is the start point.
                touch(view.getRootView(), down, MotionEvent.ACTION_UP, x + dx, y + dy);
                break;
            }
            case "type": {
                // type <id> <text>; without a text the field is cleared.
                View view = words.length > 1 ? find(words[1]) : null;
                // Only an EditText takes text; words[2] keeps the rest of the line, spaces
                // included.
                if (view instanceof EditText) ((EditText) view).setText(words.length > 2 ? words[2] : "");
                else System.out.println("  no text field: " + (words.length > 1 ? words[1] : ""));
                break;
            }
            case "launch":
                // The app's icon tapped again while the app lives: its launcher activity comes in front.
                if (outside != null) {
                    // The stopped top activity is restarted and resumed first, so open can pause
                    // it like any running activity.
                    outside = null;
                    stack.get(stack.size() - 1).restart().resume();
                }
                // open adds a new instance of the launcher activity on top of the stack each time;
                // launch modes and intent flags other than FLAG_ACTIVITY_CLEAR_TASK are not
                // applied.
                open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
                break;
            case "back": {
                // Read before outside is cleared; it is null whenever another app's page is in
                // front.
                View window = appWindow();
                if (outside != null) {
                    // Back from the other app's page to the app's own screen.
                    Intent left = outside;
                    outside = null;
                    if (!stack.isEmpty() && !top().isFinishing()) {
                        try {
                            // Leaving the other app's page answers a pending
                            // startActivityForResult with RESULT_CANCELED and no data.
                            shadowOf(top()).receiveResult(left, Activity.RESULT_CANCELED, null);
                        } catch (RuntimeException notForResult) {
                            // started without asking for a result
                        }
                        stack.get(stack.size() - 1).restart().resume();
                    }
                } else if (window != null && window != top().getWindow().getDecorView()) {
                    // A dialog in front takes the key through its window, as the back key would reach it.
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    // Both down and up are sent, since a dialog acts on back when the up follows
                    // the down.
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (!stack.isEmpty()) {
                    // With no dialog the activity handles back itself; if it finishes, the next
                    // run pass destroys it and resumes the one below.
                    top().onBackPressed();
                }
                break;
            }
            case "scan":
            case "stub": {
                // The phone's WeChat scan of the newest QR code, or another stand-in call of the server.
                String path = words[0].equals("scan") ? "/stub/scan" : target;
                int query = path.indexOf('?');
                // The multi-argument URI constructor quotes illegal characters and toASCIIString
                // percent-encodes the rest: "/stub/version?version=9.9.9" splits into path
                // /stub/version and query version=9.9.9, and a space in either becomes %20.
                java.net.URI uri = new java.net.URI(null, null, query < 0 ? path : path.substring(0, query), query < 0 ? null : path.substring(query + 1), null);
                java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + uri.toASCIIString()).openConnection();
                // Every call is a POST with no body.
                http.setRequestMethod("POST");
                // A status of 400 or above reads the error stream, which may be null, and then
                // only the status prints; a body is decoded as UTF-8.
                java.io.InputStream answer = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
                System.out.println("  server: " + (http.getResponseCode() < 400 ? "" : http.getResponseCode() + " ")
                        + (answer == null ? "" : new String(answer.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
                break;
            }
            case "grant": {
                // What a person allows on the system's settings pages.
                if (target.equals("overlay")) {
                    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
                } else {
                    // location grants both fine and coarse location; any other word is taken as
                    // one permission name.
                    String[] permissions = target.equals("location")
                            ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}
                            : new String[]{target};
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                }
                // Only when open left the system permission dialog in front does a grant also
                // answer it; otherwise it just changes the permission state for later checks.
                if (outside != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(outside.getAction())) {
                    // Allowed in the system's permission dialog: it closes and answers the app with
                    // the permissions it asked for and whether each is now granted.
                    Intent dialog = outside;
                    outside = null;
                    String[] asked = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    // A request without names gives empty arrays.
                    int[] results = new int[asked == null ? 0 : asked.length];
                    // Each result is checkSelfPermission's answer now, 0 for granted and -1 for
                    // denied: after grant location a request for fine and coarse gets [0, 0], and
                    // a permission never granted gets -1 though the dialog is answered.
                    for (int i = 0; i < results.length; i++) results[i] = RuntimeEnvironment.getApplication().checkSelfPermission(asked[i]);
                    shadowOf(top()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                    // The activity stopped behind the dialog is restarted and resumed after it has
                    // the result.
                    stack.get(stack.size() - 1).restart().resume();
                }
                break;
            }
            case "gps": {
                // A GPS fix: gps <lon> <lat> <bearing> <km/h>
                String[] v = target.split("\\s+");
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLongitude(Double.parseDouble(v[0]));
                fix.setLatitude(Double.parseDouble(v[1]));
                fix.setBearing(Float.parseFloat(v[2]));
                // km/h to m/s: 72 km/h becomes 20 m/s.
                fix.setSpeed(Float.parseFloat(v[3]) / 3.6f);
                // Every fix claims 5 m accuracy.
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                // Stamped now on both clocks, wall time and elapsed realtime.
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(locations()).simulateLocation(fix);
                break;
            }
            case "gnss": {
                // A GNSS status from the receiver: gnss <satellites> <cn0 dB-Hz> <elevation degrees>
                String[] v = target.split("\\s+");
                GnssStatus.Builder status = new GnssStatus.Builder();
                // Satellites get ids 1..n, all GPS, each with the same C/N0 and elevation, azimuth
                // 0, and ephemeris, almanac and used-in-fix set: gnss 8 35 40 gives eight
                // satellites at 35 dB-Hz and 40°, all used in the fix.
                for (int i = 1; i <= Integer.parseInt(v[0]); i++) {
                    status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, Float.parseFloat(v[1]), Float.parseFloat(v[2]), 0,
                            true, true, true, false, 0, false, 0);
                }
                shadowOf(locations()).simulateGnssStatus(status.build());
                break;
            }
            case "broadcast":
                // Only the action is sent, with no extras or data.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(target));
                break;
            case "wait":
                settle(Double.parseDouble(words[1]));
                break;
            default:
                // Any unknown first word prints the list of commands and does nothing.
                System.out.println("  commands: tap, long, drag, hold, type, back, launch, wait, scan, stub, grant, gps, gnss, broadcast, quit");
        }
    }

    static android.location.LocationManager locations() {
        return (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A finger's touch event at x, y on the screen, sent to the window whose root is given. */
    static void touch(View root, long down, int action, float x, float y) {
        int[] window = new int[2];
        root.getLocationOnScreen(window);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // obtain was given screen coordinates; offsetLocation subtracts the window's screen
        // position so the root receives window coordinates: a window at 100,50 touched at 300,200
        // gets 200,150.
        event.offsetLocation(-window[0], -window[1]);
        root.dispatchTouchEvent(event);
        // The event returns to MotionEvent's pool once dispatched.
        event.recycle();
    }

    // Throws IndexOutOfBoundsException on an empty stack, so callers check isEmpty first.
    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    // An intent without a component is resolved as given, then limited to the app's package; if
    // neither finds an activity of this app it is another app's page, recorded in outside only
    // when it resolved or is the system permission request and a live activity is in front, and
    // otherwise just printed and dropped.
    void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            String own = RuntimeEnvironment.getApplication().getPackageName();
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(intent).setPackage(own), 0);
            }
            if (info == null || !own.equals(info.activityInfo.packageName)) {
                System.out.println("  opens outside the app: " + intent);
                boolean permissionDialog = "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction());
                if ((info != null || permissionDialog) && !stack.isEmpty() && !top().isFinishing()) {
                    // Another app's page (the system settings) comes in front until "back".
                    stack.get(stack.size() - 1).pause().stop();
                    outside = intent;
                }
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            // An explicit component not on the class path also counts as outside the app, and
            // leaves the top activity running.
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !top().isFinishing()) {
                // The covered activity is paused and stopped before the new one is built.
                stack.get(stack.size() - 1).pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // A new task in place of the old one: its activities end.
                for (ActivityController<? extends Activity> old : stack) {
                    // Finishing only marks the old activities; run removes and destroys them on
                    // its next pass.
                    if (!old.get().isFinishing()) old.get().finish();
                }
            }
            // setup drives the new activity through create, start, resume and becoming visible at
            // once.
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("  opens outside the app: " + intent);
        }
    }

    /** Runs the app for the given seconds of real time, then prints what changed. */
    void settle(double seconds) throws Exception {
        run(seconds);
        print();
    }

    /**
     * Runs the app for the given seconds of real time, starting what the app starts: its main
     * looper's clock follows real time, so the app's clock runs as fast as the person's.
     */
    void run(double seconds) throws Exception {
        // The end is wall-clock time and the body runs at least once, so settle(0) still drains
        // one pass.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // Runs what is already due on the main looper before its clock moves.
            ShadowLooper.idleMainLooper();
            long now = System.nanoTime();
            // Advances the main looper by the real time since the last pass, so a task posted with
            // a 60 s delay runs after about 60 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - clock));
            clock = now;
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            // Activities started since the last pass, in order; each goes through open, and what
            // they start in turn is drained on later passes.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("  start activity: " + describe(next));
                open(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("  start service: " + describe(next));
                try {
                    // A service already running gets the start; otherwise it is created first.
                    ServiceController<? extends Service> service = services.get(next.getComponent().getClassName());
                    if (service == null) {
                        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                        service = Robolectric.buildService(type, next).create();
                        services.put(next.getComponent().getClassName(), service);
                    }
                    // withIntent hands the intent to onStartCommand; the start id grows by one for
                    // every start across all services.
                    service.withIntent(next).startCommand(0, ++starts);
                } catch (Exception e) {
                    // A failure of one service is printed and the other starts still go ahead.
                    System.out.println("  service failed: " + e);
                }
            }
            // Scans from the top down so a removal does not shift entries not yet visited. When
            // the removed activity was the top and one remains below, that one is restarted and
            // resumed: with [A, B] and B finishing, B is destroyed and A resumes.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
                }
            }
            // A service stopped (by the app or itself) ends; the next start makes it anew.
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                // Only a service this class created is destroyed; other stop requests are drained
                // and ignored.
                if (services.containsKey(next.getComponent().getClassName())) services.remove(next.getComponent().getClassName()).destroy();
            }
            for (String name : new ArrayList<>(services.keySet())) {
                // A service that stopped itself is destroyed the same way.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
            }
            // Each pass sleeps 10 ms, so the loop polls about a hundred times a second without
            // spinning.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    // Short class name for an explicit intent, otherwise the intent's full string.
    static String describe(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : String.valueOf(intent);
    }

    void print() throws Exception {
        StringBuilder out = new StringBuilder();
        // The first line names another app's action while outside is set, else the top activity's
        // simple class name.
        out.append("In front: ").append(outside != null ? "another app: " + outside.getAction() : stack.isEmpty() ? "(no activity: the app has ended or shows only windows)" : top().getClass().getSimpleName()).append('\n');
        // Both lists come from WindowManagerGlobal, so index i describes the same window in both.
        List<View> roots = roots();
        List<WindowManager.LayoutParams> params = rootParams();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (!root.isShown()) continue;
            // System window types, such as application overlays, are marked with their x,y
            // position.
            out.append("  [window ").append(params.get(i).getTitle()).append(params.get(i).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                    ? "overlay at " + params.get(i).x + "," + params.get(i).y : "").append("]\n");
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            for (String text : texts) out.append("    ").append(text).append('\n');
        }
        StringBuilder events = new StringBuilder();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toasts < shown.size()) {
            // Only toasts shown since the last print; each text is read from the shadow's private
            // text field.
            events.append("  toast: ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts++)), "text")).append('\n');
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            String text = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            // put returns the previous text for this tag/id, so a notification prints when new or
            // when its text changed.
            if (!text.equals(notified.put(posted.getTag() + "/" + posted.getId(), text))) events.append("  notification: ").append(text).append('\n');
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Log items after the last printed index, kept only when their tag is in logTags.
        while (logged < logs.size()) {
            ShadowLog.LogItem item = logs.get(logged++);
            if (logTags.contains(item.tag)) events.append("  log ").append(item.tag).append(": ").append(item.msg).append('\n');
        }
        // Iterating a synchronized list needs its lock, and clearing under the same lock keeps a
        // clip added meanwhile from being lost.
        synchronized (heard) {
            for (String clip : heard) events.append("  plays: ").append(clip).append('\n');
            heard.clear();
        }
        // The screen when it changed, and what happened since (toasts, notifications, clips).
        System.out.print((out.toString().equals(lastScreen) ? "" : out) + events.toString());
        lastScreen = out.toString();
    }

    // Depth-first over visible views; an invisible or gone view hides its whole subtree. Lines get
    // a #id prefix when the id has a resource name. A TextView shows its text, or its hint when
    // the text is empty, and a CompoundButton adds [on] or [off]: an empty EditText with id phone
    // and hint Phone prints "#phone Phone".
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id without a resource entry throws and the view is left unnamed.
                id = "#" + view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            if (shown != null && shown.length() > 0 || !state.isEmpty()) out.add(id + shown + state);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // An image by its drawable's name where the host knows it (a resource), else just "image".
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            String name = "";
            try {
                if (res > 0) name = " " + view.getResources().getResourceEntryName(res);
            } catch (Exception ignored) {
            }
            // A clickable image gets (button) before its image name.
            out.add(id + (view.isClickable() ? "(button) " : "") + "[image" + name + "]");
        } else if (view.isClickable() && !id.isEmpty()) {
            // A clickable view with an id but no text or image is still listed, so it can be
            // tapped by id.
            out.add(id + "(button)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The visible view to act on in the windows in front, the topmost first, by its id name or its text. */
    View find(String target) throws Exception {
        // front() is bottom first, so it is searched backwards: overlays, last added first, before
        // the app's window; a null app window is skipped.
        List<View> front = front();
        for (int i = front.size() - 1; i >= 0; i--) {
            View found = front.get(i) == null ? null : find(front.get(i), target);
            if (found != null) return found;
        }
        return null;
    }

    /** The top window of the activity in front (its dialog, else its own); none while another app's page is. */
    View appWindow() throws Exception {
        List<View> roots = roots();
        List<WindowManager.LayoutParams> params = rootParams();
        // Windows are searched from the last added back, and the first shown non-system window
        // carrying the top activity's token wins, so a dialog of that activity is found before the
        // activity's own window.
        for (int i = roots.size() - 1; i >= 0 && outside == null && !stack.isEmpty(); i--) {
            if (params.get(i).type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW && roots.get(i).isShown()
                    && params.get(i).token == top().getWindow().getAttributes().token) return roots.get(i);
        }
        return null;
    }

    /** The windows a finger reaches, bottom first: the app's window in front (or null), then the overlays above it. */
    List<View> front() throws Exception {
        // The app window comes first even when null, then every system-type window in adding
        // order, shown or not; find skips hidden views itself.
        List<View> roots = roots(), front = new ArrayList<>(Collections.singletonList(appWindow()));
        List<WindowManager.LayoutParams> params = rootParams();
        for (int i = 0; i < roots.size(); i++) {
            if (params.get(i).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) front.add(roots.get(i));
        }
        return front;
    }

    // A view not shown is skipped with its children. A view matches by its id's entry name before
    // its text, and text is compared trimmed and exact. Children are searched last to first, so of
    // two matches the later child, drawn on top, wins.
    static View find(View view, String target) {
        if (!view.isShown()) return null;
        if (view.getId() != View.NO_ID) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equals(target)) return view;
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(target)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<View> roots() throws Exception {
        // mViews holds every window root in adding order; the copy keeps windows opened or closed
        // meanwhile from disturbing a loop over it.
        return new ArrayList<>((List<View>) globalField("mViews"));
    }

    @SuppressWarnings("unchecked")
    static List<WindowManager.LayoutParams> rootParams() throws Exception {
        // mParams holds each window's layout params in the same order as mViews.
        return new ArrayList<>((List<WindowManager.LayoutParams>) globalField("mParams"));
    }

    static Object globalField(String name) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field field = global.getDeclaredField(name);
        field.setAccessible(true);
        // getInstance is static, so invoke gets null as its receiver.
        return field.get(global.getMethod("getInstance").invoke(null));
    }

    /**
     * The host's SoundPool, which never reports a load as done: here each load is reported done on
     * the main looper's next turn, a clip from the APK loads under its asset's name, and each play is heard.
     */
    @Implements(SoundPool.class)
    public static class HeardSoundPool extends ShadowSoundPool {
        /**
         * Sound ids mapped to the path they were loaded from, read by _play to name what is heard.
         */
        final Map<Integer, String> paths = new java.util.concurrent.ConcurrentHashMap<>();

        @Implementation
        protected int load(AssetFileDescriptor clip, int priority) {
            // An asset fd is turned into its asset name through clips and then loaded by path, so
            // both kinds of load share the bookkeeping below.
            return load(clips.getOrDefault(clip.getStartOffset(), "fd@" + clip.getStartOffset()), priority);
        }

        @Override
        @Implementation
        protected int load(String path, int priority) {
            int id = super.load(path, priority);
            paths.put(id, path);
            // Posted rather than called, so the load-complete listener runs on the main looper's
            // next turn, after load has returned the id.
            new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, true));
            return id;
        }

        @Override
        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            // Recorded before the play is handed on to ShadowSoundPool.
            heard.add(paths.get(soundId));
            return super._play(soundId, left, right, priority, loop, rate);
        }
    }

    /** The host's MediaPlayer, each start of a source heard. */
    @Implements(MediaPlayer.class)
    public static class HeardMediaPlayer extends ShadowMediaPlayer {
        @Override
        @Implementation
        protected void start() {
            // Only a change into STARTED counts, so calling start while already playing adds
            // nothing to heard.
            boolean playing = getState() == State.STARTED;
            super.start();
            // dataSource is the DataSource's private name for the source; for an fd source it is
            // the name produced by the transform set in start.
            if (!playing && getState() == State.STARTED) heard.add(ReflectionHelpers.getField(getDataSource(), "dataSource"));
        }
    }
}
