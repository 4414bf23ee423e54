/*
 * Tests WebActivity against Robolectric's shadow WebView, which records loads, back calls and the
 * installed client and listener without rendering anything. open() passes the page through the
 * "jx" extra. The tests then call the activity's WebViewClient and DownloadListener directly with
 * hand-built requests. They check the returned responses, the override decisions and the intents
 * the activity starts.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String PAGE = "https://example.com/guide.html";

    @Before
    public void theme() {
        MainActivity.isDiyTheme = false;
        MainActivity.isDayMode = true;
    }

    private WebActivity open(String url) {
        Intent intent = new Intent(app(), WebActivity.class);
        // A null URL leaves the extra out entirely, which is the case withoutUrlOnlyToasts covers.
        if (url != null) intent.putExtra("jx", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    private static WebResourceRequest request(String url) {
        // A fixed main-frame GET with a gesture and no headers, so only the URL differs between
        // calls to the client.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // The jx URL is loaded (an https page loads no plain-http scripts), and back steps through the page
    // history before leaving.
    @Test
    public void opensUrlAndBackGoesThroughHistory() {
        WebActivity activity = open(PAGE);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        // The shadow reports history only when told to; onKeyDown returning true means the
        // activity consumed back and called goBack instead of finishing.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    // Without the jx extra nothing is loaded.
    @Test
    public void withoutUrlOnlyToasts() {
        WebActivity activity = open(null);
        assertEquals("未传入参数", toast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // Listed ad hosts get an empty response, other requests load.
    @Test
    public void adHostsAreBlocked() {
        WebView web = open(PAGE).findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String ad : new String[]{"https://a.woozoo.net/x.js", "https://s4.cnzz.com/z.js",
                "https://pagead2.googlesyndication.com/ads.js"}) {
            // Blocking means a non-null response whose data stream is null; for an unlisted host
            // the client returns null, letting the WebView load it itself.
            WebResourceResponse blocked = client.shouldInterceptRequest(web, request(ad));
            assertNotNull(ad, blocked);
            assertNull(blocked.getData());
        }
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/app.js")));
    }

    // Other schemes go to another app; http and https stay in the WebView.
    @Test
    public void otherSchemesGoToApps() {
        WebActivity activity = open(PAGE);
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True tells the WebView not to load the URL itself; the activity instead starts a
        // browsable VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:me@example.com")));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:me@example.com", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.com/next.html")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://example.com/next.html")));
        // getNextStartedActivity removes each intent it returns, so null here shows the two
        // http(s) calls started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // A download is handed to an app that views it; with none installed a toast says so.
    @Test
    public void downloadsGoToApps() {
        WebActivity activity = open(PAGE);
        DownloadListener download = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
        download.onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 10);
        // By default Robolectric lets startActivity succeed without any matching app, so the first
        // download simply starts a VIEW intent for the URL.
        assertEquals("https://example.com/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, so the second download takes the activity's no-app toast
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        download.onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 10);
        assertEquals("没有可打开此下载的应用", toast());
    }
}
