package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: the Application from the manifest, then the
 * activity that answers the MAIN/LAUNCHER intent, driven through its lifecycle. After each step it
 * prints what a person would see: the activity in front, the windows (activities, dialogs,
 * overlays) with their visible texts, and toasts. Lines read from standard input act as a person:
 * {@code tap <text|id>}, {@code long <text|id>}, {@code type <id> <text>}, {@code back},
 * {@code wait <seconds>}, {@code scan}, {@code stub <path>}, {@code grant overlay|location|<permission>},
 * {@code gps <lon> <lat> <bearing> <km/h>}, {@code broadcast <action>}, {@code quit}. The backend server's stand-in (stubs/server) runs on a
 * loopback port and the app's {@code config/base_url} setting points at it; {@code scan} stands for
 * the phone's WeChat scan of the QR code shown last, {@code stub} another stand-in call (e.g.
 * {@code stub /stub/version?version=9.9.9}).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String MANIFEST = "src/main/AndroidManifest.xml";
    static final String NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        List<String> missing = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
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
        org.junit.runner.Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final StubServer server = new StubServer();
    Intent outside;
    int toasts;
    String lastScreen = "";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The backend's stand-in on a loopback port; the app's own server setting points at it.
        server.start(0);
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
        System.out.println("Server stand-in: " + server.baseUrl());
        // The device's own settings app, where the app sends the person for its permissions.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        for (String action : new String[]{Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS}) {
            for (boolean withPackage : new boolean[]{false, true}) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (withPackage) filter.addDataScheme("package");
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            act(line);
            settle(1);
        }
        server.stop();
    }

    void act(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String target = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "tap":
            case "long": {
                View view = find(target);
                if (view == null) {
                    System.out.println("  nothing to " + words[0] + ": " + target);
                } else if (words[0].equals("tap")) {
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    view.performClick();
                } else {
                    while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    view.performLongClick();
                }
                break;
            }
            case "type": {
                View view = words.length > 2 ? find(words[1]) : null;
                if (view instanceof EditText) ((EditText) view).setText(words[2]);
                else System.out.println("  no text field: " + (words.length > 1 ? words[1] : ""));
                break;
            }
            case "back":
                if (outside != null) {
                    // Back from the other app's page to the app's own screen.
                    Intent left = outside;
                    outside = null;
                    if (!stack.isEmpty() && !top().isFinishing()) {
                        try {
                            shadowOf(top()).receiveResult(left, Activity.RESULT_CANCELED, null);
                        } catch (RuntimeException notForResult) {
                            // started without asking for a result
                        }
                        stack.get(stack.size() - 1).restart().resume();
                    }
                } else if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                        && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
                    // A dialog in front takes the key first.
                    org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
                } else if (!stack.isEmpty()) {
                    top().onBackPressed();
                }
                break;
            case "scan":
            case "stub": {
                // The phone's WeChat scan of the newest QR code, or another stand-in call of the server.
                String path = words[0].equals("scan") ? "/stub/scan" : target;
                java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
                http.setRequestMethod("POST");
                System.out.println("  server: " + new String(http.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                break;
            }
            case "grant": {
                // What a person allows on the system's settings pages.
                if (target.equals("overlay")) {
                    org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
                } else {
                    String[] permissions = target.equals("location")
                            ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}
                            : new String[]{target};
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
                }
                if (outside != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(outside.getAction())) {
                    // Allowed in the system's permission dialog: it closes and answers the app.
                    Intent dialog = outside;
                    outside = null;
                    shadowOf(top()).receiveResult(dialog, Activity.RESULT_OK, new Intent());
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
                fix.setSpeed(Float.parseFloat(v[3]) / 3.6f);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                android.location.LocationManager locations = (android.location.LocationManager)
                        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                shadowOf(locations).simulateLocation(fix);
                break;
            }
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(target));
                break;
            case "wait":
                settle(Double.parseDouble(words[1]));
                break;
            default:
                System.out.println("  commands: tap, long, type, back, wait, scan, stub, grant, gps, broadcast, quit");
        }
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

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
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // A new task in place of the old one: its activities end.
                for (ActivityController<? extends Activity> old : stack) {
                    if (!old.get().isFinishing()) old.get().finish();
                }
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("  opens outside the app: " + intent);
        }
    }

    /** Runs the main looper and real time for the given seconds, starting what the app starts. */
    void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("  start activity: " + describe(next));
                open(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("  start service: " + describe(next));
                try {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, next).create().startCommand(0, 1);
                } catch (Exception e) {
                    System.out.println("  service failed: " + e);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        print();
    }

    static String describe(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : String.valueOf(intent);
    }

    void print() throws Exception {
        StringBuilder out = new StringBuilder();
        out.append("In front: ").append(outside != null ? "another app: " + outside.getAction() : stack.isEmpty() ? "(no activity: the app has ended or shows only windows)" : top().getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        List<WindowManager.LayoutParams> params = rootParams();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (!root.isShown()) continue;
            out.append("  [window ").append(params.get(i).getTitle()).append("]\n");
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            for (String text : texts) out.append("    ").append(text).append('\n');
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (!out.toString().equals(lastScreen)) System.out.print(out);
        lastScreen = out.toString();
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = "#" + view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            if (shown != null && shown.length() > 0 || !state.isEmpty()) out.add(id + shown + state);
        } else if (view.isClickable() && !id.isEmpty()) {
            out.add(id + "(button)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The visible view to act on: the topmost window first, by its id name or its text. */
    static View find(String target) throws Exception {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), target);
            if (found != null) return found;
        }
        return null;
    }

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
        return new ArrayList<>((List<View>) globalField("mViews"));
    }

    @SuppressWarnings("unchecked")
    static List<WindowManager.LayoutParams> rootParams() throws Exception {
        return new ArrayList<>((List<WindowManager.LayoutParams>) globalField("mParams"));
    }

    static Object globalField(String name) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field field = global.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(global.getMethod("getInstance").invoke(null));
    }
}
