/*
 * Drives the guide page end to end under Robolectric: a logged-in main screen with both
 * permissions starts WebActivity on the stub server's guide URL, the test builds that activity
 * from the captured intent, and then calls the page's app bridge through invokeApp. setTitle
 * changes the title bar, and guideReaded both finishes the page and changes what getUserInfo
 * returns afterwards. A second test hands a tel: link to the page's WebViewClient and expects a
 * view intent instead of a page load.
 */
package jobs;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.feature.main.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.api.NavApi;
import app.util.AppContext;
import support.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-user guide page the main screen opens once both permissions are given. */
public class NewUserGuideTest extends AppTestCase {

    @Test
    public void guideOpensFromMainAndItsReadActionClosesItForGood() throws Exception {
        loggedInWithPermissions();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "login")).setup();
        AtomicReference<Intent> guide = new AtomicReference<>();
        // Each poll drains every started intent, because the main screen may start other pages
        // around the guide; the last one aimed at WebActivity is kept, and the wait ends once one
        // has been seen.
        waitFor("guide page", () -> {
            Intent next;
            while ((next = nextStartedActivity()) != null) {
                // An intent with no component is compared as null, so it can never match the
                // WebActivity class name.
                if (WebActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) guide.set(next);
            }
            return guide.get() != null;
        });
        assertEquals(server.baseUrl() + "/stub/page/guide", guide.get().getStringExtra("url"));

        // The captured intent carries the URL extra, so building from it gives the page exactly
        // what the main screen asked for.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, guide.get()).setup().get();
        assertEquals("新手引导", page.titleBar.getTitleView().getText().toString());
        WebView web = page.webView.getWebView();
        assertEquals(server.baseUrl() + "/stub/page/guide", shadowOf(web).getLastLoadedUrl());
        invokeApp(web, "setTitle", "{\"title\":\"第一步\"}");
        assertEquals("第一步", page.titleBar.getTitleView().getText().toString());
        // A title change alone must not close the page; only guideReaded below does.
        assertFalse(page.isFinishing());

        // guideReaded must both close the page and reach the server; the refetched user info then
        // carries an empty guide value.
        invokeApp(web, "guideReaded", "{}");
        waitFor("page closed", page::isFinishing);
        AtomicReference<UserInfoData> info = new AtomicReference<>();
        NavApi.getInstance().getUserInfo(callback(info));
        waitFor("user info", () -> info.get() != null);
        assertTrue(info.get().getGuide().isEmpty());
    }

    @Test
    public void aPhoneLinkOnThePageOpensTheDialer() {
        AppContext.openWebPage(server.baseUrl() + "/stub/page/guide");
        // openWebPage starts WebActivity itself, so the next started intent is the page to build.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, nextStartedActivity()).setup().get();
        WebView web = page.webView.getWebView();
        // The person taps <a href="tel:10086"> on the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("tel:10086"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // The link becomes an ACTION_VIEW intent carrying the tel: URI.
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        // The WebView's last URL is still the guide page, so the link was handed off and never
        // loaded inside the page.
        assertEquals(server.baseUrl() + "/stub/page/guide", shadowOf(web).getLastLoadedUrl());
    }
}
