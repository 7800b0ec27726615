/*
 * Opens the manual from the main screen's menu item and checks its two WebViews: the local one
 * loads the bundled asset page at once while the remote one loads the stub server's manual URL
 * behind it. The remote page's loadingFinish bridge call swaps them, hiding the local view and
 * showing the remote one.
 */
package jobs;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.aldanix.nav.feature.fragment.UserManualFragment;
import com.aldanix.nav.feature.main.MainActivity;
import com.mojoxing.light.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.util.SpHelper;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user manual page shows the asset page at once, then the remote manual once it has loaded. */
public class UserManualTest extends AppTestCase {

    @Test
    public void assetPageFirstThenTheRemoteManual() throws Exception {
        agreePrivacy();
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login")).setup().get();
        // Waits for device_settings_service to be stored before opening the page, since the remote
        // URL asserted below comes from the stub server.
        waitFor("settings", () -> !SpHelper.getString("device", "device_settings_service", "").isEmpty());
        view(main, R.id.ll_manual).performClick();
        idle(100);
        UserManualFragment manual = (UserManualFragment) main.currentFragment;
        WebView local = manual.webViewLocal.getWebView();
        WebView remote = manual.webViewRemote.getWebView();
        assertEquals("file:///android_asset/html/unser_manual/index.html", shadowOf(local).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/stub/page/manual", shadowOf(remote).getLastLoadedUrl());
        // Until the remote page reports it has loaded, the local page is the one shown.
        assertEquals(View.VISIBLE, manual.webViewLocal.getVisibility());

        invokeApp(remote, "loadingFinish", null);
        idle(100);
        assertEquals(View.GONE, manual.webViewLocal.getVisibility());
        assertEquals(View.VISIBLE, manual.webViewRemote.getVisibility());
    }
}
